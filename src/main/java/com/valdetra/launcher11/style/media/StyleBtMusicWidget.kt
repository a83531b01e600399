/*
 * Shows a Bluetooth music card by binding title, artist, progress, icon and button views, and
 * mirrors bluetoothModel LiveData into them for the view's lifetime. Previous, play/pause and next
 * clicks go to AutoManager as key-code commands. The icon bitmap arrives through onUpdate, but
 * only while this fragment is registered with MusicRes, which happens on resume or when shown and
 * is undone on pause or when hidden.
 */
package com.valdetra.launcher11.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.CardFragment
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.manger.AutoManager

class StyleBtMusicWidget : CardFragment(R.layout.auto_style_host_media), LauncherApplication.UpdateIcon {

    var playView: ImageView? = null

    var titleView: TextView? = null
    var artistView: TextView? = null
    private var mSeekBar: SeekBar? = null
    var mIcon: ImageView? = null
    private var expand: ImageView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand = view.findViewById(R.id.media_expand)

        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.btav").apply {
                `package` = "com.valdetra.media"
            }
            startActivity(intent)
        }
        // The bar only displays progress driven by playTime, so user dragging is turned off.
        mSeekBar?.isEnabled = false

        // The three transport buttons send the same command and differ only in the key code.
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner) {
        }
        // While disconnected the stored title is ignored. When connected, a null or empty title
        // falls back to title_unknown.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>StyleBtMusicWidget  isA2dpConnected: $it")
            val title = bluetoothModel.title.value
            titleView?.text = if (!it) getString(R.string.bluetooth_disconnection)
            else if (title.isNullOrEmpty()) getString(R.string.title_unknown) else title
        }
        bluetoothModel.title.observe(viewLifecycleOwner) {

            // This observer reads the isAd2dpConnecting flag rather than the connection LiveData,
            // and its empty fallback is mode_btav_title, so the text shown depends on which
            // observer fired last.
            titleView?.text = if (!bluetoothModel.isAd2dpConnecting) {
                getString(R.string.bluetooth_disconnection)
            } else {
                if (it.isNullOrEmpty()) getString(R.string.mode_btav_title) else it
            }
        }
        bluetoothModel.artist.observe(viewLifecycleOwner) {
            artistView?.text = if (it.isNullOrEmpty()) getString(R.string.artist_unknown) else it
        }
        bluetoothModel.totalTime.observe(viewLifecycleOwner) {
            mSeekBar?.max = it
        }

        bluetoothModel.playTime.observe(viewLifecycleOwner) {

            // An unset total counts as 0, so progress is applied only when it fits. For example,
            // total 200 and play 150 updates the bar, while play 250 is skipped.
            if ((bluetoothModel.totalTime.value ?: 0) >= it) {
                mSeekBar?.progress = it
            }
        }

        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            // The expand button stops accepting clicks while a call is active.
            expand?.isClickable = !it
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    override fun onResume() {
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {

        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    /**
     * Called through MusicRes only while registered, so icon updates stop after onPause or hiding.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }

    override fun getBindId() = 3
}
