/*
 * Shows the current media session as a card with title and artist, a source-app icon, a cover
 * image, and a progress bar with elapsed and total time. The three transport buttons send media
 * key codes through AutoManager's command call. Tapping the cover opens the app last reported by
 * MediaManager. Four MediaManager LiveData streams feed the views, each observed with
 * viewLifecycleOwner so updates stop when the view is destroyed. The view fields and mediaApp are
 * filled in onViewCreated and read later by the listeners and observers.
 */
package com.valdetra.launcher11.style.negative

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher11.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syu.base.BaseFragment

/**
 * The layout resource is passed to the BaseFragment constructor, and all views below are looked up
 * from it in onViewCreated.
 */
class NegativeMedia: BaseFragment(R.layout.style_negative_media) {
    companion object {
        /**
         * One shared instance is held in the companion, and every access returns this same object.
         */
        val me = NegativeMedia()
    }

    /**
     * These view references stay null until onViewCreated runs, so the observers reach them
     * through ?. calls.
     */
    private var progressBar: ProgressBar? = null
    private var mTitle: TextView? = null
    private var mArtist: TextView? = null
    /**
     * Holds the app from the latest mMediaApp emission. Until the first emission it is null, so
     * tapping the cover does nothing.
     */
    private var mediaApp: MediaApp? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.media_progress)
        mTitle = view.findViewById(R.id.media_title)
        mArtist = view.findViewById(R.id.media_artist)
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            // All three buttons pass the same first two arguments and differ only in the KeyEvent
            // code.
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            mediaApp?.let {
                ActivityUtils.startActivitySafely(requireContext(),it.packageName)
            }
        }

        // LiveData delivers its latest value as soon as an observer registers, so the labels fill
        // at once if a track is already known.
        MediaManager.mId3.observe(viewLifecycleOwner){
            mTitle?.text = it.title
            mArtist?.text = it.artist
        }
        MediaManager.mMediaApp.observe(viewLifecycleOwner){
            mediaApp = it
            // The small app-icon view is made visible only here, once an app has been reported.
            view.findViewById<ImageView>(R.id.style_media_app_icon).apply {
                setVisibility(View.VISIBLE)

                setImageDrawable(it.appIcon)

            }
        }
        MediaManager.mPlayTime.observe(viewLifecycleOwner){
            // For currentTimeMs 125000 and duration 240000, the bar gets max 240000 and progress
            // 125000. The labels get second 125, shown as "02:05", and totalSecond 240, shown as
            // "04:00". Integer division drops the milliseconds.
            if (it.isValid()) {
                progressBar?.visibility = View.VISIBLE
                progressBar?.max = it.duration.toInt()
                progressBar?.progress = it.currentTimeMs.toInt()

                var second = it.currentTimeMs.toInt() / 1000
                var totalSecond = it.duration.toInt() / 1000

                requireView().findViewById<View>(R.id.media_play_time)
                    ?.let {
                        if (it is TextView) {
                            it.apply {
                                visibility = View.VISIBLE
                                text = "%02d:%02d".format(second/60,second%60)
                            }
                        }
                    }
                requireView().findViewById<View>(R.id.media_play_remine)
                    ?.let {
                        if (it is TextView) {
                            it.apply {
                                visibility = View.VISIBLE
                                text = "%02d:%02d".format(totalSecond/60,totalSecond%60)
                            }
                        }
                    }
            } else {
                // With no valid play time, the bar and both labels are set to GONE, so they take
                // no layout space.
                progressBar?.visibility = View.GONE
                requireView().findViewById<View>(R.id.media_play_time)
                    ?.let {
                        if (it is TextView) {
                            it.apply {
                                visibility = View.GONE
                            }
                        }
                    }
                requireView().findViewById<View>(R.id.media_play_remine)
                    ?.let {
                        if (it is TextView) {
                            it.apply {
                                visibility = View.GONE
                            }
                        }
                    }
            }
        }
        // A null drawable means there is no cover. The apply block runs only for a non-null
        // drawable.
        MediaManager.mIcon.observe(viewLifecycleOwner){ drawable ->

            drawable?.apply {
                // Converting and rounding the cover runs on the IO dispatcher, and only setting
                // the bitmap is sent back to Main, because views may only be touched on the main
                // thread. The work belongs to this view and is cancelled when the view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    var bitmap: Bitmap? = null
                    var iconSize = view.resources.getDimension(R.dimen.style_media_widget_icon_size)
                    var radius = view.resources.getDimension(R.dimen.auto_style_host_card_radius)
                    bitmap = BitmapUtils.drawable2Bitmap(this@apply)
                    // The cover is scaled to a square of the widget icon size, with corners
                    // rounded using the host card radius.
                    bitmap = BitmapUtils.filletBitmap(bitmap, iconSize, iconSize, radius)
                    launch(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmap)
                    }
                }
            }
            // No cover: fall back to the default music icon resource
            if (drawable == null){
                // The default icon is looked up by name at runtime. getIdentifier returns 0 when
                // no such resource exists, and the check below then skips the fallback.
                val defaultIconId = resources.getIdentifier("music_icon_00", "drawable", requireContext().packageName)
                if (defaultIconId > 0) {
                    val defaultIcon = resources.getDrawable(defaultIconId, null)
                    var bitmap: Bitmap? = null
                    var iconSize = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    var radius = resources.getDimension(R.dimen.auto_style_host_card_radius)
                    bitmap = BitmapUtils.drawable2Bitmap(defaultIcon)
                    bitmap = Bitmap.createBitmap(bitmap)
                    bitmap = BitmapUtils.filletBitmap(bitmap, iconSize, iconSize, radius)
                    // In this branch the conversion runs directly in the observer callback on the
                    // main thread. Only setting the bitmap goes through a Main-dispatcher
                    // coroutine.
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmap)
                    }

                }

            }
        }
    }
}
