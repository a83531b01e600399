package com.valdetra.launcher11.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.media.entities.MediaSource
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Covers of songs (art embedded in the file, else a default cover) and of Bluetooth audio (the
 * picture the phone sends, BluetoothModel.iconPath). Work runs off the main thread; results are
 * delivered on it.
 */
class MusicRes private constructor(private val app: LauncherApplication) {
    private val covers = LruCache<String, Bitmap>(32)
    private val defaultCover: Bitmap by lazy {
        BitmapUtils.drawable2Bitmap(ContextCompat.getDrawable(app, R.drawable.media_def_icon)!!)
    }
    private val btIcon: Bitmap by lazy {
        BitmapUtils.drawable2Bitmap(ContextCompat.getDrawable(app, R.drawable.btav_icon)!!)
    }

    /** Gives the favourite flag of [source] and its cover. */
    fun handleMusic(source: MediaSource?, callback: (Boolean, Bitmap) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val favorite = source?.favorite ?: false
            val cover = source?.path?.let { cover(it) } ?: defaultCover
            withContext(Dispatchers.Main) { callback(favorite, cover) }
        }
    }

    private fun cover(path: String): Bitmap {
        covers.get(path)?.let { return it }
        val retriever = MediaMetadataRetriever()
        val art = try {
            retriever.setDataSource(path)
            retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
        return (art ?: defaultCover).also { covers.put(path, it) }
    }

    private val btHandlers = ArrayList<LauncherApplication.UpdateIcon>()
    private var btCover: Bitmap? = null
    private val bluetoothModel: BluetoothModel
        get() = app.getViewModelProvider()[BluetoothModel::class.java]

    // Each new cover path is decoded off the main thread and handed to every handler.
    private val iconPathObserver = Observer<String> { path ->
        CoroutineScope(Dispatchers.IO).launch {
            val bitmap = path?.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(it) } ?: btIcon
            withContext(Dispatchers.Main) {
                btCover = bitmap
                btHandlers.toList().forEach { it.onUpdate(bitmap) }
            }
        }
    }

    fun addUpdateBtAvIconHandler(handler: LauncherApplication.UpdateIcon) {
        if (btHandlers.contains(handler)) return
        btHandlers.add(handler)
        if (btHandlers.size == 1) {
            bluetoothModel.iconPath.observeForever(iconPathObserver)
        } else {
            btCover?.let { handler.onUpdate(it) }
        }
    }

    fun removeUpdateBtAvIconHandler(handler: LauncherApplication.UpdateIcon) {
        if (btHandlers.remove(handler) && btHandlers.isEmpty()) {
            bluetoothModel.iconPath.removeObserver(iconPathObserver)
        }
    }

    companion object {
        private var instance: MusicRes? = null

        /** The instance of the running application. */
        @JvmStatic
        fun require(): MusicRes {
            val app = LauncherApplication.me
            return instance?.takeIf { it.app === app } ?: MusicRes(app).also { instance = it }
        }
    }
}
