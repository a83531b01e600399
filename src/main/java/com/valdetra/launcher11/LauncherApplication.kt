package com.valdetra.launcher11

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher11.apps.AppMetaData
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.media.service.MediaPresenter
import syu.base.BaseApp

/**
 * The launcher's Application: app-wide players, trip computer, installed apps and the app shown in
 * the pip window. The members are created on first use, after the providers and services exist.
 */
class LauncherApplication : BaseApp() {

    /** The app last launched into the pip window. */
    val pipApp = MutableLiveData<AppMetaData>()

    val musicPresenter: MediaPresenter by lazy {
        MediaPresenter(this, "com.valdetra.media.music.MusicService", null, null, null)
    }

    val onlinePresenter: MediaPresenter by lazy {
        MediaPresenter(this, "com.valdetra.media.online.OnlineRadioService", null, null, null)
    }

    val mTripManager: TripManager by lazy { TripManager(this) }

    val mLauncherModel: LauncherModel by lazy { LauncherModel(this) }

    val radioModel: RadioModel
        get() = getViewModelProvider()[RadioModel::class.java]

    val mainModel: MainModel
        get() = getViewModelProvider()[MainModel::class.java]

    override fun onCreate() {
        instance = this
        super.onCreate()
        MediaManager.start(this)
    }

    /** Receives a new cover (Bluetooth audio cover, radio station icon). */
    interface UpdateIcon {
        fun onUpdate(icon: Bitmap)
    }

    companion object {
        private var instance: LauncherApplication? = null

        @JvmStatic
        val me: LauncherApplication
            get() = instance!!
    }
}
