/*
 * Shows the state of a music player service in a card: title, artist, cover, play/pause icon, a
 * read-only progress bar, and the elapsed and total times. Views are looked up once in
 * onViewCreated, which also builds a MediaPresenter for the music service and hands it the play,
 * next and prev views. Listeners are attached in onResume and detached in onPause, so the two
 * onChanged callbacks only update the views while the fragment is resumed. The state callback sets
 * the bar range and the text for the current track, and the progress callback moves the bar and
 * rewrites the times.
 */
package com.valdetra.launcher11.style.negative

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.valdetra.launcher11.R
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter
import syu.base.BaseFragment

class NegativeMusic : BaseFragment(R.layout.style_negative_media), MediaPresenter.OnPlayStateChangedListener, MediaPresenter.OnPlayProgressChangedListener {
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    private var mSeekBar: SeekBar? = null
    private var playTimeTv: TextView? = null
    private var totalTimeTv: TextView? = null
    var mIcon: ImageView? = null
    private var mediaPresenter: MediaPresenter? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        playTimeTv = view.findViewById(R.id.media_play_time)
        totalTimeTv = view.findViewById(R.id.media_play_remine)
        // Tapping the cover opens the music screen through an explicit action limited to the media
        // package; startActivity throws if nothing there handles it.
        if (mIcon != null) {
            mIcon!!.setOnClickListener { v: View? ->
                val intent = Intent("com.valdetra.music")
                intent.setPackage("com.valdetra.media")
                startActivity(intent)
            }
        }
        if (mSeekBar != null) {
            // The bar is disabled so it only reports progress and cannot be dragged by the user.
            mSeekBar!!.isEnabled = false
        }
        // requireView() works here because super.onViewCreated has already run with the created
        // view; one presenter is built per view.
        mediaPresenter = MediaPresenter(requireContext(), "com.valdetra.media.music.MusicService", requireView().findViewById(R.id.media_play_pause), requireView().findViewById(R.id.media_next)
                , requireView().findViewById(R.id.media_prev))
    }

    override fun onResume() {
        // Registering here and removing in onPause keeps callbacks from reaching the views while
        // the fragment is not resumed.
        if (mediaPresenter != null) mediaPresenter!!.registerOnPlayStateChangedListener(this)
        if (mediaPresenter != null) mediaPresenter!!.registerOnPlayProgressChangedListener(this)
        super.onResume()
    }

    override fun onPause() {
        if (mediaPresenter != null) mediaPresenter!!.unregisterOnPlayStateChangedListener(this)
        if (mediaPresenter != null) mediaPresenter!!.unregisterOnPlayProgressChangedListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        Log.e("Qin", "onChanged ---------------$isPlaying  $source")
        if (mSeekBar != null) {
            // With no source the range falls back to 100000, so progress values still have a max
            // to scale against.
            mSeekBar!!.max = if (source != null) source.duration else 100000
        }
        // The thumb animates only while playing; a thumb of any other drawable type is left
        // untouched.
        if (mSeekBar?.thumb is AnimationDrawable) {
            if (isPlaying) {
                (mSeekBar?.thumb as AnimationDrawable).start()
            } else {
                (mSeekBar?.thumb as AnimationDrawable).stop()
            }
        }
        if (null != playView) playView!!.setImageResource(if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause)
        if (null != titleView) {
            // A null name or the MediaFiles.UNKNOWN marker falls back to the default music title;
            // the artist below follows the same rule with its own string.
            titleView!!.text = if (source != null && source.displayName != null && source.displayName != MediaFiles.UNKNOWN) source.displayName else getString(R.string.mode_music_title)
        }
        if (null != artistView) {
            artistView!!.text = if (source != null && source.artist != null && source.artist != MediaFiles.UNKNOWN) source.artist else getText(R.string.artist_unknown)
        }
        // The Boolean from MusicRes is ignored; whatever bitmap it passes replaces the cover.
        MusicRes.require().handleMusic(source) { _: Boolean, bmp: Bitmap ->
            if (mIcon != null) mIcon!!.setImageBitmap(bmp)
        }
        // The play state goes to the presenter only after the views have been updated.
        if (null != mediaPresenter) mediaPresenter!!.enablePlayProgress(isPlaying)
    }

    override fun onChanged(progress: Int, max: Int) {
        if (mSeekBar != null) mSeekBar!!.setProgress(progress, false)
        // Values are treated as milliseconds and the seconds part is cut, not rounded: 125000 and
        // 125999 both give 125 s, shown as "02:05". Past 99 minutes the minute field just grows,
        // e.g. "100:00".
        val progressInSec = progress / 1000
        val maxInSec = max / 1000
        if (null != playTimeTv) {
            playTimeTv!!.text = String.format("%02d:%02d", progressInSec / 60, progressInSec % 60)
        }
        if (null != totalTimeTv) {
            totalTimeTv!!.text = String.format("%02d:%02d", maxInSec / 60, maxInSec % 60)
        }
    }

    companion object {
        const val TAG = "NegativeMusic"
    }
}
