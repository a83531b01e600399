package com.valdetra.launcher11.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Station records and icons: FM/AM stations of a city from the radio app's provider, online
 * stations from the media app's provider. Lookups run off the main thread; results are delivered
 * on it.
 */
class RadioRes private constructor(private val app: LauncherApplication) {
    private val defaultIcon: Bitmap by lazy {
        BitmapUtils.drawable2Bitmap(ContextCompat.getDrawable(app, R.drawable.radio_station_icon)!!)
    }

    /** The online stations of the media app (list 8). Reads the provider: call it off the main thread. */
    val onlineList: List<RadioSource>?
        get() = MediaProviderUtils.onlineRadios(app.contentResolver)

    /** Gives the station of [city] on [freq] (null when none) and its icon (`cover + ".png"`, else the default). */
    fun handleRadio(freq: Int?, city: String, callback: (RadioStation?, Bitmap?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val station = freq?.let {
                RadioProviderUtils.findRadioByCityAndFreq(app.contentResolver, city, it).firstOrNull()
            }
            val icon = station?.cover?.let { BitmapFactory.decodeFile("$it.png") } ?: defaultIcon
            withContext(Dispatchers.Main) { callback(station, icon) }
        }
    }

    /** Gives the online station playing from [path] (null when unknown) and its icon. */
    fun handleOnline(path: String?, callback: (RadioSource?, Bitmap?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val source = path?.let { p -> onlineList?.firstOrNull { it.path == p } }
            withContext(Dispatchers.Main) { callback(source, defaultIcon) }
        }
    }

    private val radioHandlers = ArrayList<LauncherApplication.UpdateIcon>()
    private var radioIcon: Bitmap? = null

    // A new frequency or city gives a new station icon, handed to every handler.
    private val stationChanged = Observer<Any?> {
        handleRadio(app.radioModel.mFreq.value, app.mainModel.city.value ?: "DEF") { _, icon ->
            val bitmap = icon ?: defaultIcon
            radioIcon = bitmap
            radioHandlers.toList().forEach { it.onUpdate(bitmap) }
        }
    }

    fun addUpdateRadioIconHandler(handler: LauncherApplication.UpdateIcon) {
        if (radioHandlers.contains(handler)) return
        radioHandlers.add(handler)
        if (radioHandlers.size == 1) {
            app.radioModel.mFreq.observeForever(stationChanged)
            app.mainModel.city.observeForever(stationChanged)
        } else {
            radioIcon?.let { handler.onUpdate(it) }
        }
    }

    fun removeUpdateRadioIconHandler(handler: LauncherApplication.UpdateIcon) {
        if (radioHandlers.remove(handler) && radioHandlers.isEmpty()) {
            app.radioModel.mFreq.removeObserver(stationChanged)
            app.mainModel.city.removeObserver(stationChanged)
        }
    }

    companion object {
        private var instance: RadioRes? = null

        /** The instance of the running application. */
        @JvmStatic
        fun require(): RadioRes {
            val app = LauncherApplication.me
            return instance?.takeIf { it.app === app } ?: RadioRes(app).also { instance = it }
        }
    }
}
