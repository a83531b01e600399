/*
 * Shows the current radio frequency, band label and unit, with prev/next buttons that step or seek
 * stations through the radio controller and a cover image that opens an external radio activity
 * when tapped. Frequency and city observers both reschedule one cover-refresh runnable on a
 * main-thread handler, so bursts of changes collapse into a single load. The cover also loads at
 * once on resume, when the fragment registers with RadioRes for icon updates, and it unregisters
 * on pause.
 */
package com.valdetra.launcher11.style.negative

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.utils.ActivityUtils

import syu.base.BaseFragment

class NegativeRadio : BaseFragment(R.layout.style_negative_radio) , View.OnClickListener,
    View.OnLongClickListener,LauncherApplication.UpdateIcon{
    /**
     * Taken from the application's provider, not the fragment's, so this fragment reads the same
     * instances as other users of that provider.
     */
    private val radioModel: RadioModel by lazy { LauncherApplication.me.viewModelProvider.get(RadioModel::class.java) }

    /**
     * Nullable, and every call uses ?., so a missing controller makes button presses do nothing.
     */
    private val radioCtr: RadioController? by lazy { AutoManager.requestInstance().radioController }


    private val mainModel: MainModel by lazy { LauncherApplication.me.viewModelProvider.get(MainModel::class.java) }

    private var radioFreq: TextView?=null
    private var mBandTitle: TextView?=null
    private var radioUnit: TextView?=null
    private var radioPrev: ImageView?=null
    private var radioNext: ImageView?=null
    internal var radioCover: ImageView? = null

    /**
     * Bound to the main looper, so the posted cover refresh touches views on the UI thread.
     */
    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = view.findViewById(R.id.style_radio_prev)
        radioNext = view.findViewById(R.id.style_radio_next)
        radioFreq = view.findViewById(R.id.style_radio_freq)
        radioUnit=view.findViewById(R.id.style_radio_unit)
        mBandTitle=view.findViewById(R.id.style_radio_band_name)

        radioCover = view.findViewById(R.id.style_radio_cover)

        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)
        radioCover?.setOnClickListener {
            ActivityUtils.startActivitySafely(requireContext(), Intent("com.valdetra.radio").apply { `package` = "com.valdetra.media" })
        }

        radioModel.mFreq.observe(viewLifecycleOwner){
            // Needs mBand to already hold a value, because !! throws otherwise.
            radioFreq?.let { textView -> textView.text = RadioUtils.freq2Text(it, radioModel.mBand.value!!) }
            // The band label comes from the frequency itself, not from mBand.
            mBandTitle?.let { textView -> textView.text = if (RadioUtils.isFmFreq(it)) "FM" else "AM" }
            radioUnit?.let { textView -> textView.text = RadioUtils.unitOfFreq(it) }
            // Debounce the cover refresh while the frequency changes quickly
            mHandler.removeCallbacks(updateCover)
            // For example, three changes 50 ms apart leave only the last posting, which runs 150
            // ms after the third.
            mHandler.postDelayed(updateCover,150)
        }

        mainModel.city.observe(viewLifecycleOwner){
            Log.e("radio","------------->>>  mainModel.city.observe :  "+it)
            // The cover depends on the city too, so a city change reschedules the same runnable.
            mHandler.removeCallbacks(updateCover)
            mHandler.postDelayed(updateCover,150)
        }

    }

    // Loads the station cover for the current frequency and city
    private val updateCover = Runnable  {
        // Falls back to "DEF" when no city is set, and the callback ignores its first argument.
        RadioRes.require().handleRadio(
            radioModel.mFreq.value, mainModel.city.value ?: "DEF"
        ) { s, bitmap -> radioCover?.setImageBitmap(bitmap)
        }
    }
    override fun onClick(v: View) {
        when (v) {
            // Matches the clicked view by equality, so clicks from any other view are ignored.
            radioPrev -> radioCtr?.prevStation()
            radioNext -> radioCtr?.nextStation()
        }
    }

    /**
     * Returns true only for the two buttons, which consumes the long press so no click follows it.
     */
    override fun onLongClick(v: View): Boolean {
        when (v) {
            radioPrev -> {
                radioCtr?.seekPrevStation()
                return true
            }
            radioNext -> {
                radioCtr?.seekNextStation()
                return true
            }
            else -> {}
        }
        return false
    }


    override fun onUpdate(icon: Bitmap) {
        // Only stores the bitmap, and nothing shown reads it.
        mFreqIcon = icon
    }
    var mFreqIcon: Bitmap? = null
    override fun onResume() {
        // Registration is paired with removal in onPause, so RadioRes holds this fragment only
        // while it is resumed.
        RadioRes.require().addUpdateRadioIconHandler(this)
        updateCover.run()
        super.onResume()
    }

    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        super.onPause()
    }

    companion object{
        val me= NegativeRadio()
    }
}
