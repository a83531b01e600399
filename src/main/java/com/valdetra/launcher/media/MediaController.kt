/*
 * Drives a media control bar: its previous, play/pause and next buttons send media key codes
 * through AutoManager, and it observes three MediaManager LiveData values for as long as its view
 * exists. Track data fills in the title and artist and picks the play or pause image, and app data
 * sets the app icon. New artwork is converted to a rounded bitmap off the main thread, then shown
 * as the icon and, in blurred form, as the bar's background.
 */
package com.valdetra.launcher.media

import android.graphics.drawable.BitmapDrawable
import android.media.session.PlaybackState
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valdetra.launcher11.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import syu.base.BaseFragment

class MediaController : BaseFragment(R.layout.media_ctrl_bar) {

    companion object {
        /**
         * One shared instance, created the first time the companion is used.
         */
        val me: MediaController
                = MediaController()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing in this fragment updates progress or elapsed time, so both stay hidden.
        view.findViewById<View>(R.id.play_progress_bar).visibility = View.GONE
        view.findViewById<View>(R.id.play_time).visibility = View.GONE
        // Placeholder until the first non-null artwork arrives.
        view.findViewById<ImageView>(R.id.media_icon).setImageResource(R.drawable.media_def_icon)

        view.findViewById<View>(R.id.media_ctrl_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<View>(R.id.media_ctrl_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_ctrl_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        // Bound to the view lifecycle, so updates stop when the view is destroyed and the captured
        // view is never touched afterwards.
        MediaManager.mId3.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.media_title).text = it.title
            view.findViewById<TextView>(R.id.media_artist).text = it.artist
            // Any state other than STATE_PLAYING, such as paused or buffering, shows the play
            // image.
            view.findViewById<ImageView>(R.id.media_ctrl_play_pause).setImageResource(
                if (it.playState == PlaybackState.STATE_PLAYING) R.drawable.music_ctr_pause
                else R.drawable.music_ctr_play
            )
        }

        MediaManager.mMediaApp.observe(viewLifecycleOwner) {
            view.findViewById<ImageView>(R.id.media_app_icon).setImageDrawable(it.appIcon)
        }

        // A null drawable leaves the previous icon and background in place.
        MediaManager.mIcon.observe(viewLifecycleOwner) { drawable ->
            drawable ?: return@observe
            // Bitmap conversion, rounding and hashing run on the IO dispatcher, and only the
            // finished bitmaps go back to Main, because views may only be touched there. The work
            // belongs to this view, so it is cancelled when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                val size = view.resources.getDimension(R.dimen.style_media_widget_icon_size)
                val iconRadius = view.resources.getDimension(R.dimen.auto_style_host_card_radius)
                val artwork = BitmapUtils.drawable2Bitmap(drawable)
                val icon = BitmapUtils.filletBitmap(artwork, size, size, iconRadius)
                // With only 5 by 5 components the hash keeps coarse colour areas, so decoding it
                // at the artwork's intrinsic size gives a soft blur of the rounded icon.
                val hash = BlurHash.encode(icon, 5, 5)
                val background = BlurHash.decode(hash, drawable.intrinsicWidth, drawable.intrinsicHeight, 0.5f, true)
                launch(Dispatchers.Main) {
                    view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(icon)
                    requireView().setBackgroundDrawable(BitmapDrawable(background))
                }
            }
        }
    }
}
