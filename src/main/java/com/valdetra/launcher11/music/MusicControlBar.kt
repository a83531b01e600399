/*
 * Shows and drives music playback in a bar: it binds the layout views, passes the play, next and
 * previous buttons to a MediaPresenter along with a service class name, and receives mode, state
 * and progress callbacks that refresh the icons, text, album art, seek bar and remaining time. The
 * panel checkbox and the parent MainFragment's mSlideState are kept in step in both directions. A
 * seek-bar drag is held until release, and isTouching keeps progress callbacks from moving the
 * thumb meanwhile. The three listeners registered at the end of onViewCreated are removed in
 * onDestroy.
 */
package com.valdetra.launcher11.music

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher11.R
import com.valdetra.launcher11.base.MainFragment
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.service.MediaPresenter

import java.util.Locale

import syu.base.BaseFragment

class MusicControlBar : BaseFragment(R.layout.music_ctrl_bar),
    MediaPresenter.OnPlayModeChangedListener, MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {

    companion object {

        val TAG = "Music"

        /**
         * One instance is created on first access and returned on every later access.
         */
        val me by lazy { MusicControlBar() }
    }

    var mediaPresenter: MediaPresenter? = null
    var playView: ImageView? = null
    var albumView: ImageView? = null
    var modeView: ImageView? = null
    var panelOpenView: CheckBox? = null
    var progressBar: SeekBar? = null
    var remainTimeView: TextView? = null

    var titleView: TextView? = null
    var artistView: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.music_ctr_play)
        titleView = view.findViewById(R.id.music_ctr_title)
        artistView = view.findViewById(R.id.music_ctr_artist)
        albumView = view.findViewById(R.id.music_ctr_album)
        modeView = view.findViewById(R.id.music_ctr_mode)
        panelOpenView = view.findViewById(R.id.music_ctr_panel)
        progressBar = view.findViewById(R.id.music_ctr_seekbar)
        remainTimeView = view.findViewById(R.id.music_remain_time)

        /*let mainFragment control slide panel state*/
        val fragment = parentFragment as? MainFragment
        // A CheckBox only notifies when its state actually changes, so the observer below writing
        // back the same value does not loop.
        panelOpenView?.setOnCheckedChangeListener { _, isChecked ->
            fragment?.mSlideState?.postValue(isChecked)
        }
        fragment?.mSlideState?.observe(viewLifecycleOwner) {
            panelOpenView?.isChecked = it
        }

        /*media presenter binding player control*/
        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.music_ctr_play),
            requireView().findViewById(R.id.music_ctr_next),
            requireView().findViewById(R.id.music_ctr_prev),
        )
        modeView?.setOnClickListener {
            mediaPresenter?.nextPlayMode()
        }

        /*seekBar control PlayProgress*/
        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Last position the user dragged to; null means the thumb was not moved, so a touch
            // and release without dragging does not seek.
            var toProgress: Int? = null
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    toProgress = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTouching = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeking happens once on release rather than on every drag step, then the pending
                // value is cleared.
                toProgress?.let { mediaPresenter?.seekTo(it) }
                toProgress = null
                isTouching = false
            }
        })
        albumView?.setOnClickListener {
            val intent = Intent("com.valdetra.music")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        // Registration happens after the presenter exists; if mediaPresenter were null these calls
        // would do nothing.
        mediaPresenter?.registerOnPlayModeChangedListener(this)
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
    }

    /**
     * Removes the same three listeners registered in onViewCreated so the presenter stops calling
     * into this fragment.
     */
    override fun onDestroy() {
        mediaPresenter?.unregisterOnPlayModeChangedListener(this)
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        super.onDestroy()
    }

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch.
     */
    var isTouching = false

    override fun onChanged(mode: PlayMode) {
        // Any mode other than the three listed falls back to the list icon.
        val modeRes = when (mode) {
            PlayMode.SHUFFLE -> R.drawable.music_ctr_mode_shuff
            PlayMode.SINGLE -> R.drawable.music_ctr_mode_single
            PlayMode.LOOP -> R.drawable.music_ctr_mode_loop
            else -> R.drawable.music_ctr_mode_list
        }
        modeView?.setImageResource(modeRes)
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // With no song the maximum falls back to 100000, in the same units as the progress values.
        progressBar?.max = song?.duration ?: 100000
        playView?.setImageResource(if (isPlaying) R.drawable.music_ctr_pause else R.drawable.music_ctr_play)
        titleView?.text = song?.displayName ?: ""
        // A null song gives null text; only the MediaFiles.UNKNOWN marker is swapped for the
        // localized string.
        artistView?.text =
            if (song?.artist == MediaFiles.UNKNOWN) getString(R.string.artist_unknown) else song?.artist
        MusicRes.require().handleMusic(song) { _, bmp ->
            albumView?.setImageBitmap(bmp)
        }
        // Progress callbacks are enabled only while playing.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    override fun onChanged(progress: Int, duration: Int) {
        // Skipped while the user is dragging so the thumb is not pulled away from their finger.
        if (!isTouching) {
            progressBar?.setProgress(progress, false)
        }
        // Example: duration 185000 and progress 60000 give 125000, divided to 125, shown as
        // "-02:05"; integer division drops any remainder.
        val remain = (duration - progress).let { it / 1000 }
        remainTimeView?.text = String.format(Locale.US, "-%02d:%02d", remain / 60, remain % 60)
    }
}
