/*
 * Shows the current music track on a launcher card (title, artist, cover, a skinned play/pause
 * icon and a read-only progress bar) and hands the play, next and previous buttons to a
 * MediaPresenter built for a music service. onViewCreated looks up the views, registers the skin
 * attribute and creates the presenter. onResume registers the fragment for state and progress
 * callbacks and replays the song that is already playing. onPause unregisters them. Each state
 * change reapplies the skin attribute, refreshes the texts and cover, and turns progress updates
 * on or off.
 */
package com.valdetra.launcher11.style.media

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.CardFragment
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter
import com.valdetra.media.service.MediaPresenter.OnPlayProgressChangedListener
import com.valdetra.media.service.MediaPresenter.OnPlayStateChangedListener

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class StyleMusicWidget : CardFragment(R.layout.auto_style_host_media), OnPlayStateChangedListener,
    OnPlayProgressChangedListener {
    companion object {
        val TAG: String = "StyleMusicWidget"
    }

    override fun getBindId(): Int = 8
    /**
     * Stays null until onViewCreated; every use goes through a safe call, so callbacks that arrive
     * earlier leave the presenter untouched.
     */
    var mediaPresenter: MediaPresenter? = null

    var playView: ImageView? = null
    var mSeekBar: SeekBar? = null
    var mIcon: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var expand: ImageView? = null

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    // Play/pause icon that follows the current play state when the skin is applied
    val mSkinAttr = object : DrawableSkinAttr(
        null, R.drawable.icon_style_media_play
    ) {
        // Only an ImageView receives the resolved drawable; any other view is ignored.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        // Sets the resource name and fallback id from the live play state before the parent
        // resolves the drawable, so calling this again after a state change swaps the icon. With
        // no presenter, isPlaying counts as false and the play icon is chosen.
        override fun apply(view: View, delegate: SkinDelegate) {
            val isPlaying: Boolean = mediaPresenter?.isPlaying() ?: false
            resTitle = if (!isPlaying) "icon_style_media_play" else "icon_style_media_pause"
            defId = if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
            super.apply(view, delegate)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand = view.findViewById(R.id.media_expand)
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }
        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }
        mIcon?.setOnClickListener {
            startActivity(Intent("com.valdetra.music").apply { `package` = "com.valdetra.media" })
        }
        // Disabled so the user cannot drag it; its position changes only through the progress
        // callback.
        mSeekBar?.let {
            it.isEnabled = false
        }
        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )
        // While a call is active the expand button stops accepting taps.
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            expand?.isClickable = it.not()
        }
    }

    override fun onResume() {
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
        // State events that arrive while paused are not received, so the current song is pushed
        // through onChanged by hand. With no playing song nothing is refreshed.
        LauncherApplication.me.musicPresenter.getPlayingSong()?.let {
            onChanged(mediaPresenter?.isPlaying() == true, it)
        }
    }

    override fun onPause() {
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Qin", "onChanged <<--------------->>>$isPlaying  $song")
        // With no song the bar gets a fixed max of 100000.
        mSeekBar?.max = song?.duration ?: 100000
        mSeekBar?.let { bar ->
            if (bar.thumb is AnimationDrawable) {
                if (isPlaying) {
                    (mSeekBar?.thumb as AnimationDrawable).start()
                } else {
                    (mSeekBar?.thumb as AnimationDrawable).stop()
                }
            }
        }
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
        // A null title or MediaFiles.UNKNOWN falls back to the string resource, and the artist
        // below is handled the same way.
        titleView?.text =
            if (song?.displayName != null && song.displayName != MediaFiles.UNKNOWN) song.displayName else getString(
                R.string.mode_music_title
            )
        artistView?.text =
            if (song?.artist != null && song.artist != MediaFiles.UNKNOWN) song.artist else getText(
                R.string.artist_unknown
            )
        mIcon?.let { icon ->
            MusicRes.require().handleMusic(song) { _, cover ->
                icon.setImageBitmap(cover)
            }
        }
        // Progress updates run only while playing, so the bar holds its position when playback
        // pauses.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    override fun onChanged(progress: Int, duration: Int) {
        // The false argument moves the bar straight to the new position without animating.
        mSeekBar?.setProgress(progress, false)
    }
}
