/*
 * Shows a compact radio strip with frequency, band icon, unit, station title and cover, and
 * buttons to step or seek stations through the shared radio controller. Frequency and city changes
 * from the shared models both reschedule one delayed title lookup on a main-thread handler. That
 * lookup queries the station provider and decodes the cover on the IO dispatcher, then posts the
 * view updates back to Main. A check box and the parent fragment's slide state mirror each other.
 */
package com.valdetra.launcher11.radio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.CheckBox
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.base.MainFragment
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.BitmapUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syu.base.BaseFragment

class RadioControlBar :
    BaseFragment(R.layout.radio_ctrl_bar), View.OnClickListener, View.OnLongClickListener {
    private var panelSwitch: CheckBox? = null
    private var radioPrev: android.widget.ImageView? = null
    private var radioNext: android.widget.ImageView? = null
    private var radioFreq: android.widget.TextView? = null
    private var radioUnit: android.widget.TextView? = null

    /**
     * Left internal because the title lookup writes these views after the provider query returns.
     */
    internal var radioTitle: android.widget.TextView? = null
    private var radioType: android.widget.ImageView? = null
    internal var radioCover: android.widget.ImageView? = null

    /**
     * Both models come from the application's provider, so every holder of them observes the same
     * values.
     */
    private val radioModel by lazy { LauncherApplication.me.viewModelProvider.get(RadioModel::class.java) }
    private val radioCtr: RadioController? by lazy { AutoManager.requestInstance().radioController }
    private val mainModel by lazy { LauncherApplication.me.viewModelProvider.get(MainModel::class.java) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)

        panelSwitch = requireView().findViewById(R.id.radio_ctr_pannel_switch)

        radioPrev = requireView().findViewById(R.id.radio_ctr_prev)
        radioNext = requireView().findViewById(R.id.radio_ctr_next)
        radioFreq = requireView().findViewById(R.id.radio_ctr_freq)
        radioUnit = requireView().findViewById(R.id.radio_ctr_unit)
        radioTitle = requireView().findViewById(R.id.radio_ctr_channel_title)

        radioType = requireView().findViewById(R.id.radio_ctr_band_name)

        radioCover = view.findViewById(R.id.radio_ctr_cover)

        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)

        // Tapping the cover starts the radio app; if starting it throws, the tap does nothing.
        radioCover?.setOnClickListener {
            // Open the radio app
            try {
                val activity = requireActivity()
                val intent = Intent("com.valdetra.radio")
                intent.setPackage("com.valdetra.radio")
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                activity.startActivity(intent)
            } catch (_: Exception) {}
        }

        // Formatting the frequency reads the current band with a non-null assertion, so the band
        // must already hold a value when a frequency arrives.
        radioModel.mFreq.observe(viewLifecycleOwner) {
            radioFreq?.let { tv ->
                tv.text = RadioUtils.freq2Text(it, radioModel.mBand.value!!)
            }

            val fmFreq = RadioUtils.isFmFreq(it)
            radioType?.apply { setImageResource(if (fmFreq) R.drawable.radio_ctr_fm else R.drawable.radio_ctr_am) }

            radioUnit?.text = RadioUtils.unitOfFreq(it)

            // Removing before posting debounces the lookup: tuning through three stations within
            // 200 ms runs only one lookup, 300 ms after the last change.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }

        // If the parent is not a MainFragment, the switch and slide state stay unlinked.
        val fragment = parentFragment as? MainFragment

        panelSwitch?.setOnCheckedChangeListener { _, isChecked ->
            fragment?.mSlideState?.postValue(isChecked)
        }

        // Slide state set elsewhere also moves the check box, keeping both in step.
        fragment?.mSlideState?.observe(viewLifecycleOwner) {
            panelSwitch?.isChecked = it
        }

        // A city change reschedules the same debounced lookup, since the station match depends on
        // both city and frequency.
        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }
    }

    override fun onDestroyView() {
        // A lookup still pending for this view is dropped with it.
        mHandler.removeCallbacks(updateTitle)
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        if (v == radioPrev) {
            radioCtr?.prevStation()
        } else if (v == radioNext) {
            radioCtr?.nextStation()
        }
    }

    /**
     * Returning true for the two step buttons consumes the long press, so a seek is not followed
     * by a plain step; other views return false.
     */
    override fun onLongClick(v: View): Boolean {
        if (v == radioPrev) {
            radioCtr?.seekPrevStation()
        } else if (v == radioNext) {
            radioCtr?.seekNextStation()
        } else {
            return false
        }
        return true
    }

    /**
     * Created on the main looper so the posted lookup starts on the UI thread, where the views and
     * lifecycle owner may be read.
     */
    val mHandler by lazy { Handler(Looper.getMainLooper())}

    /**
     * Runs only with both a frequency and a city known; otherwise the title is cleared and the
     * default icon shown at once.
     */
    val updateTitle = Runnable {
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value
        if (city != null && freq != null) {
            // The provider query and bitmap decode run off the main thread; only the view updates
            // are posted back to Main. The lookup belongs to this view and is cancelled with it.
            val resolver = requireContext().contentResolver
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                RadioProviderUtils.findRadioByCityAndFreq(
                    resolver,
                    city,
                    freq
                ).let {
                    // With no match, the title is emptied and the default icon shows.
                    run {
                        val station = it.firstOrNull()
                        val bitmapPath =
                            station?.cover?.let { "$it.png" }
                        val bitmap = bitmapPath?.let {
                            Log.e("radio", "-------------cover: $it  ${File(it).exists()}")
                            BitmapUtils.loadBitmap(it)
                        }

                        Log.e("radio", "-------------cover bitmap: $bitmap")

                        // Launched as a child of the IO job in the view's scope, so the update is
                        // dropped if the view is destroyed first.
                        launch(Dispatchers.Main) {
                            radioTitle?.let { tv ->
                                tv.text = station?.title ?: ""
                            }
                            radioCover?.apply {
                                if (bitmap != null) {
                                    setImageBitmap(bitmap)
                                } else {
                                    setImageResource(R.drawable.radio_station_icon)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            radioTitle?.let { it.text = "" }
            radioCover?.let {
                it.setImageResource(R.drawable.radio_station_icon)
            }
        }
    }


    companion object {
        /**
         * One lazily created instance, built on first access and shared by every caller.
         */
        val me: RadioControlBar by lazy { RadioControlBar() }
    }
}
