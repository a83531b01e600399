/*
 * Shows a media card with the current track's title and artist, the source app, cover art and
 * playback progress, and offers previous, play/pause and next buttons plus buttons that switch the
 * media source. onViewCreated sets every click handler and subscribes to the media manager's
 * LiveData with viewLifecycleOwner, so the updates stop when the view is destroyed. Cover art is
 * decoded and rounded off the main thread and then set on Main. When there is no cover, a bundled
 * drawable found by name is rounded and shown instead. The mMediaApp observer writes mediaApp, and
 * the media icon's click handler reads it to decide what to launch.
 */
package com.valdetra.launcher11.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.CardFragment
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import syu.utils.MediaManager

/**
 * Implements View.OnClickListener, so the four source buttons share one onClick.
 */
class StyleMediaWidget : CardFragment(R.layout.auto_style_host_third), View.OnClickListener {

    /**
     * Kept as a field because the play time observer updates it on every emission; it stays null
     * until onViewCreated runs.
     */
    private var progressBar: ProgressBar? = null
    private var expand: ImageView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById<ProgressBar>(R.id.media_progress)

        // Only the FM button's visibility depends on the online_enable resource, and its click
        // listener is still attached while it is hidden.
        view.findViewById<View>(R.id.style_media_mode_fm).visibility =
            if (resources.getBoolean(R.bool.online_enable)) View.VISIBLE else View.GONE

        view.findViewById<View>(R.id.style_media_mode_music).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_radio).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_btav).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_fm).setOnClickListener(this)

        // The three transport buttons pass the same first two arguments to command and differ only
        // in the key code.
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            // Copy the property into a local so the null check and isValid() apply to one value.
            // Without a valid app, it falls back to the com.valdetra.music action in com.valdetra.media.
            val mediaApp = mediaApp
            if (mediaApp != null && mediaApp.isValid()) {
                ActivityUtils.startActivitySafely(requireContext(), mediaApp.packageName)
            } else {
                val intent = Intent("com.valdetra.music")
                intent.setPackage("com.valdetra.media")
                startActivity(intent)
            }
        }

        // TextUtils.isEmpty is true for both null and empty text, so either case shows
        // title_unknown.
        com.valdetra.launcher.media.MediaManager.mId3.observe(viewLifecycleOwner) { id3 ->
            view.findViewById<TextView>(R.id.media_title).text =
                if (TextUtils.isEmpty(id3.title)) getString(R.string.title_unknown) else id3.title
            view.findViewById<TextView>(R.id.media_artist).text =
                if (TextUtils.isEmpty(id3.artist)) getString(R.string.title_unknown) else id3.artist
        }

        // The app title and icon become VISIBLE on the first emission and are never hidden again
        // here.
        com.valdetra.launcher.media.MediaManager.mMediaApp.observe(viewLifecycleOwner) { app ->
            mediaApp = app
            view.findViewById<TextView>(R.id.style_media_app_title).apply {
                visibility = View.VISIBLE
                text = app.appTitle
            }
            view.findViewById<ImageView>(R.id.style_media_app_icon).apply {
                visibility = View.VISIBLE
                setImageDrawable(app.appIcon)
            }
        }
        // A display id of 0 or below hides the second display indicator.
        com.valdetra.launcher.media.MediaManager.mDisplayId.observe(viewLifecycleOwner) { displayId ->
            view.findViewById<ImageView>(R.id.second_display).apply {
                visibility = if (displayId > 0) View.VISIBLE else View.GONE
            }
        }
        // The bar uses duration as its max and currentTimeMs as its position. For example, a
        // duration of 215000 and a current time of 60000 fill about 28% of the bar. An invalid
        // play time hides the bar.
        com.valdetra.launcher.media.MediaManager.mPlayTime.observe(viewLifecycleOwner) { playTime ->
            if (playTime.isValid()) {
                Log.i("zz"," progressBar?.visibility = View.VISIBLE--"+playTime.duration)
                progressBar?.visibility = View.VISIBLE
                progressBar?.max = playTime.duration.toInt()
                progressBar?.progress = playTime.currentTimeMs.toInt()
            } else {
                Log.i("zz"," progressBar?.visibility = View.GONE")
                progressBar?.visibility = View.GONE

            }
        }
        // The two branches test it for null and non-null, so exactly one of them runs on each
        // emission.
        com.valdetra.launcher.media.MediaManager.mIcon.observe(viewLifecycleOwner) { it ->
            if (it != null) {
                // Decoding and rounding the cover runs off the main thread. Only setImageBitmap is
                // posted back to Main, because views must be touched there. The work belongs to
                // this view and is cancelled when the view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {

                    // The same dimension is used for width and height, so the rounded cover is
                    // square.
                    val size =
                        view.resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val roundPx =
                        view.resources.getDimension(R.dimen.auto_style_host_card_radius)
                    val cover =
                        BitmapUtils.filletBitmap(BitmapUtils.drawable2Bitmap(it), size, size, roundPx)
                    launch(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon)
                            .setImageBitmap(cover)

                    }
                }
            }
            if (it == null) {
                // getIdentifier returns 0 when no drawable named music_icon_00 exists, so the
                // fallback is skipped and the previous image stays.
                val resId = resources.getIdentifier(
                    "music_icon_00",
                    "drawable",
                    requireContext().packageName
                )
                if (resId > 0) {
                    var drawable = resources.getDrawable(resId,null)

                    var cover = BitmapUtils.drawable2Bitmap(drawable)
                    var bitmap = Bitmap.createBitmap(cover)

                    val size =
                        resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val roundPx =
                        resources.getDimension(R.dimen.auto_style_host_card_radius)
                     cover =
                        BitmapUtils.filletBitmap(bitmap, size, size, roundPx)
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon)
                            .setImageBitmap(cover)
                    }
                }
            }
        }

        expand = view.findViewById(R.id.media_expand)
        // Switches style_modes_list between VISIBLE and GONE; if it is INVISIBLE, neither branch
        // matches and nothing changes.
        expand?.setOnClickListener {
            val linear = view.findViewById<View>(R.id.style_modes_list)
            if (linear.visibility == View.VISIBLE) {
                linear?.visibility = View.GONE
            } else if (linear?.visibility == View.GONE) {
                linear?.visibility = View.VISIBLE
            }
        }

        // While a call is active the expand button cannot be clicked, so the modes list cannot be
        // toggled during a call.
        bluetoothModel.isCalling().observe(viewLifecycleOwner) { it ->
            if (it) {
                expand?.setClickable(false)
            } else {
                expand?.setClickable(true)
            }
        }


    }

    companion object {
        /**
         * A single shared instance, created when the companion object is first accessed.
         */
        val me = StyleMediaWidget()
    }

    /**
     * Created on first use, and it needs an attached fragment for requireContext. If it is null,
     * the safe call in onClick skips the focus request.
     */
    private val mediaFocusManager: MediaManager? by lazy {
        MediaManager.createManager(requireContext(), "Media")
    }

    override fun onClick(v: View?) {
        // Maps each source button to an app id; any other view gives null, and the elvis operator
        // returns early.
        val appId = when (v?.id) {
            R.id.style_media_mode_music -> 8
            R.id.style_media_mode_radio -> 1
            R.id.style_media_mode_btav -> 3
            R.id.style_media_mode_fm -> 7
            else -> null
        } ?: return
        // Clicking the source that is already active does nothing.
        if (mainModel.appId.value == appId) {
            return
        }
        // Audio focus is requested only when the current app id is 10, the same value that
        // getBindId returns.
        if (mainModel.appId.value == 10) {
            mediaFocusManager?.requestAudioFocus(AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN,mListener)
        }
        AutoManager.requestInstance().mainController.openAppId(appId)
    }

    /**
     * Null until mMediaApp first emits. While it is null or not valid, tapping the media icon
     * starts the com.valdetra.music intent instead of the app.
     */
    private var mediaApp: MediaApp? = null

    override fun getBindId() = 10

    private val mListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {

        }
    }

}
