/*
 * Shows the current radio frequency, band, station title and cover on a launcher card, with
 * prev/next buttons that step stations on click and seek on long click. Each frequency change from
 * the shared RadioModel updates the frequency text, FM/AM label and unit, then schedules
 * updateTitle. City changes schedule it too. updateTitle asks RadioRes for the station and bitmap
 * matching the frequency and city. While resumed, the fragment is registered with RadioRes for
 * icon updates and unregistered on pause.
 */
package com.valdetra.launcher11.style.media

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
import com.valdetra.launcher11.style.CardFragment
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.utils.ActivityUtils

class StyleRadioWidget : CardFragment(R.layout.auto_style_host_radio), View.OnClickListener, View.OnLongClickListener,
    LauncherApplication.UpdateIcon {

    /**
     * Fetched from the application-wide provider, so every holder of that provider sees the same
     * frequency and band.
     */
    private val radioModel by lazy { LauncherApplication.me.viewModelProvider.get(RadioModel::class.java) }
    private val radioCtr by lazy { AutoManager.requestInstance().getRadioController() }
    val mHandler by lazy { Handler(Looper.getMainLooper()) }

    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    private var radioFreq: TextView? = null
    private var radioUnit: TextView? = null
    private var mBandTitle: TextView? = null
    internal var radioTitle: TextView? = null
    internal var radioCover: ImageView? = null
    var expand: ImageView? = null

    var mFreqIcon: Bitmap? = null
    /**
     * A null city falls back to "DEF" and a null station gives an empty title; the callback sets
     * the title and cover together.
     */
    private val updateTitle = Runnable {
        RadioRes.require().handleRadio(radioModel.mFreq.value, mainModel.city.value ?: "DEF") { station, bitmap ->
            val title = station?.title ?: ""
            radioTitle?.text = title
            radioCover?.setImageBitmap(bitmap)
        }
    }

    override fun getBindId(): Int {
        return 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = requireView().findViewById(R.id.style_radio_prev)
        radioNext = requireView().findViewById(R.id.style_radio_next)
        radioFreq = requireView().findViewById(R.id.style_radio_freq)
        radioUnit = requireView().findViewById(R.id.style_radio_unit)
        mBandTitle = requireView().findViewById(R.id.style_radio_band_name)
        radioTitle = requireView().findViewById(R.id.style_radio_title)
        radioCover = view.findViewById(R.id.style_radio_cover)
        expand = view.findViewById(R.id.media_expand)

        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)

        radioCover?.setOnClickListener {
            val ctx = requireContext()
            val intent = Intent("com.valdetra.radio")
            intent.setPackage("com.valdetra.media")
            ActivityUtils.startActivitySafely(ctx, intent)
        }

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed rather
        // than when the fragment is.
        radioModel.mFreq.observe(viewLifecycleOwner) {
            radioFreq?.run {
                text = RadioUtils.freq2Text(it, radioModel.mBand.value!!)
            }

            val isFmFreq = RadioUtils.isFmFreq(it)
            mBandTitle?.text = if (isFmFreq) "FM" else "AM"
            radioUnit?.text = RadioUtils.unitOfFreq(it)

            // Removing before posting means a burst of changes, such as during a seek, triggers
            // one lookup 150 ms after the last change.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }
        // The city is part of the station lookup, so a change re-runs the same delayed lookup as a
        // frequency change.
        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }

        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }
        // 通话中时，扩展按钮不可用
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            expand?.isClickable = !it
        }
    }

    /**
     * Matches by view identity; clicks from any other view are ignored.
     */
    override fun onClick(v: View) {
        if (v == radioPrev) {
            radioCtr?.prevStation()
        } else if (v == radioNext) {
            radioCtr?.nextStation()
        }
    }

    /**
     * Returning true consumes the long press on prev/next; other views return false.
     */
    override fun onLongClick(v: View): Boolean {
        if (v == radioPrev) {
            radioCtr?.seekPrevStation()
            return true
        } else if (v == radioNext) {
            radioCtr?.seekNextStation()
            return true
        }
        return false
    }

    /**
     * Only stores the bitmap; it arrives while registered between onResume and onPause.
     */
    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        // Runs synchronously rather than through mHandler, so the title and cover refresh at once
        // on resume.
        updateTitle.run()
        super.onResume()
    }

    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        super.onPause()
    }
}
