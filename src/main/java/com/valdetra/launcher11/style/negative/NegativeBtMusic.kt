/*
 * Shows Bluetooth audio playback as a fragment with title, artist, a progress bar and elapsed and
 * total time, plus previous, play/pause and next buttons. Text and progress come from
 * BluetoothModel LiveData observed with the view's lifecycle. Buttons send media key codes through
 * AutoManager's command call. Icon bitmaps arrive through the UpdateIcon callback, registered with
 * MusicRes only between onResume and onPause.
 */
package com.valdetra.launcher11.style.negative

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
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import syu.base.BaseFragment

class NegativeBtMusic : BaseFragment(R.layout.style_negative_media),
    LauncherApplication.UpdateIcon {

    var titleView: TextView? = null
    var artistView: TextView? = null

    private var mSeekBar: SeekBar? = null
    var mIcon: ImageView? = null

    var playView: ImageView? = null
    private var expand: ImageView? = null


    /**
     * Resolved on first access from the provider held by LauncherApplication.me, not from this
     * fragment.
     */
    private val bluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }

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
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        // The bar only displays progress; the user cannot drag it to seek.
        mSeekBar?.isEnabled = false
        view.findViewById<View?>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance()
                .command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance()
                .command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance()
                .command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        // Reads the current title once when the connection state changes; if connected with an
        // empty title, shows title_unknown.
        bluetoothModel.isA2dpConnected().observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>NegativeBtMusic  isA2dpConnected: $it")
            var title = bluetoothModel.title.value
            titleView?.text =
                if (it) if (title.isNullOrEmpty()) getString(R.string.title_unknown) else title
                else getString(R.string.bluetooth_disconnection)
        }

        // Checks isAd2dpConnecting() rather than the connection LiveData, and falls back to
        // mode_btav_title. The text shown for an empty title therefore depends on which observer
        // fired last.
        bluetoothModel.title.observe(viewLifecycleOwner) {
            titleView?.text =
                if (bluetoothModel.isAd2dpConnecting()) if (it.isNullOrEmpty()) getString(R.string.mode_btav_title) else it
                else getString(R.string.bluetooth_disconnection)
        }
        bluetoothModel.artist.observe(viewLifecycleOwner) {
            artistView?.text = if (it.isNullOrEmpty()) getString(R.string.artist_unknown) else it
        }
        bluetoothModel.totalTime.observe(viewLifecycleOwner) {
            mSeekBar?.max = it
            // A zero or negative duration resets both time labels to 00:00.
            if (it <= 0) {
                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)
                    ?.apply { text = "00:00" }
                (requireView().findViewById<View>(R.id.media_play_remine) as? TextView)
                    ?.apply { text = "00:00" }
            }
        }
        bluetoothModel.playTime.observe(viewLifecycleOwner) {
            val totalTime = bluetoothModel.totalTime.value ?: 0
            // Progress beyond the duration is ignored. A missing duration counts as 0, so only a
            // playTime of 0 or less gets through.
            if (totalTime >= it) {
                mSeekBar?.progress = it
                // Times are in milliseconds. Example: total 185000 and play 65000 give progress
                // 65000, elapsed "01:05", and "03:05" in the second label, which shows the full
                // length, not the time left.
                var totalSec = totalTime / 1000
                val time = it / 1000
                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)?.apply {
                    text = String.format("%02d:%02d", time / 60, time % 60)
                }
                val textView = requireView().findViewById<View>(R.id.media_play_remine) as? TextView
                textView?.visibility = View.VISIBLE
                textView?.text = String.format("%02d:%02d", totalSec / 60, totalSec % 60)
            }
        }
    }


    /**
     * Registers for icon updates while resumed; onPause removes the handler, so the icon does not
     * change while the fragment is paused.
     */
    override fun onResume() {
        MusicRes.require()
            .addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require()
            .removeUpdateBtAvIconHandler(this)
        super.onPause()
    }


    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }

    companion object {
        /**
         * A single instance, created when the companion object is first loaded.
         */
        val me = NegativeBtMusic()
    }
}
