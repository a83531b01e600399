/*
 * A fragment that shows the song now playing and the current play list. Its play, next and
 * previous buttons, seek bar, loop-mode icon, favorite checkbox and cover all follow a
 * MediaPresenter. onViewCreated binds the views, creates the presenter, loads the list once and
 * registers a content observer on the play-list URI. Each change to that list schedules updateList
 * after a short delay. updateList reads the list on the IO dispatcher, diffs it and applies it on
 * the main thread. The three onChanged callbacks update the screen, and they are registered while
 * the fragment is resumed or shown and removed when it is paused or hidden. updateList and the
 * song-change callback both read and write lastPosition, so the highlighted row and the scrolling
 * stay in step.
 */
package com.valdetra.launcher11.style.media.content

import android.content.Intent
import android.database.ContentObserver
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MusicEntry
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.StyleFragment
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class MusicContent :
    StyleFragment(R.layout.auto_style_music_content),
    MediaPresenter.OnPlayModeChangedListener,
    MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {

    private  var titleView: TextView? =null
    private  var artistView: TextView? =null
    private  var albumView: ImageView? = null
    private  var modeView: ImageView? =null
    private  var playTimeView: TextView? = null
    private  var playView: ImageView? = null
    private  var progressBar: SeekBar? = null
    private  var mFavorite : CheckBox? =null

    /**
     * Created in onViewCreated and set to null in onDestroy; every use goes through a safe call,
     * so a callback that arrives after destroy does nothing.
     */
    var mediaPresenter: MediaPresenter? = null
    /**
     * True while the user drags the seek bar; onChanged(progress, duration) then leaves the bar
     * alone so the thumb does not jump back under the finger.
     */
    var isTouching = false
    private var noDataMsg: View? = null
    private var listTitleView: TextView? = null

    private var songsRecyclerView: RecyclerView? = null
    private var mAdapter = NodeAdapter()

    /**
     * Adapter position of the row drawn as playing, or -1 when there is none; used to refresh the
     * old row and to choose between a smooth scroll and a jump.
     */
    private  var lastPosition: Int = -1
    // The song whose favorite flag and cover the checkbox and album view wait for
    private var favoriteSong: MediaSource? = null
    /**
     * The list load in progress; updateList cancels it before starting a new one.
     */
    private var job: Job? =null

    private val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Debounces list changes: each change removes any pending updateRunner and posts it again 300
     * ms later, so a burst of changes gives one reload 300 ms after the last one; if mh is null,
     * nothing is scheduled.
     */
    private val handlePlayList by lazy {
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                mh?.let {
                    it.removeCallbacks(updateRunner)
                    it.postDelayed(updateRunner, 300)
                }
                Log.e("Home"," ---------------->> music handlePlayList")
            }
        }
    }
    /**
     * Run directly once from onViewCreated for the first load, and posted by the observer after
     * that.
     */
    val updateRunner = Runnable {
        updateList()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)
        albumView = view.findViewById(R.id.style_radio_icon)
        modeView = view.findViewById(R.id.music_loop_mode)
        progressBar = view.findViewById(R.id.play_seek_bar)
        playTimeView = view.findViewById(R.id.play_time)
        mFavorite = view.findViewById(R.id.style_music_favorite)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)
        listTitleView = view.findViewById(R.id.tv_musitlist)

        mediaPresenter = MediaPresenter(
            requireContext(), "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.music_play_pause),
            requireView().findViewById(R.id.music_next),
            requireView().findViewById(R.id.music_prev)
        )
        // Registers the play button with the skin core so its drawable is chosen by mSkinAttr
        // whenever the skin changes.
        playView?.run {
            mSkinCore.addSkinAttr(this, mSkinAttr)
        }
        modeView?.setOnClickListener {
            mediaPresenter?.nextPlayMode()
        }
        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Holds the last position the user dragged to; seekTo is sent once, when the drag
            // ends, not on every move. It is reset afterwards so a touch without movement does not
            // seek to an old value.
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


        // The list keeps the fragment in its tag, and rows animate additions and removals over 250
        // ms.
        songsRecyclerView = (view.findViewById<RecyclerView>(R.id.style_radio_list))?.also {
            it.layoutManager = JLinearLayoutManager(view.context)
            it.adapter = mAdapter
            val itemAnimator = DefaultItemAnimator()
            itemAnimator.addDuration = 250
            itemAnimator.removeDuration = 250
             it.itemAnimator = itemAnimator
             it.tag = this
             // The item of a recycled row stops listening to the player.
             it.setRecyclerListener { holder ->
                 (holder.itemView.tag as? MusicItem)?.let { LauncherApplication.me.musicPresenter.unregisterOnPlayStateChangedListener(it) }
             }
        }

        MusicEntry.musicPresenter = mediaPresenter

        // The list is loaded once before the observer is registered; the observer is registered
        // with notifyForDescendants set to false, so it watches only this exact URI.
        updateRunner.run()
        requireContext().contentResolver.registerContentObserver(Uri.parse("content://com.valdetra.media/list/1"),false,handlePlayList)


    }

    /**
     * Each time it is applied through the skin delegate, it first picks the pause or play resource
     * from the current play state; for example, while playing it asks the skin for
     * "icon_style_media_pause", with the matching drawable as the default.
     */
    private val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, newDrawable: Drawable) {
            (view as? ImageView)?.also {
                it.setImageDrawable(newDrawable)
            }
        }

        override fun apply(view: View, delegate: SkinDelegate) {
            val isPlaying = mediaPresenter?.isPlaying ?: false
            resTitle = if (isPlaying) "icon_style_media_pause" else "icon_style_media_play"
            defId = if (isPlaying) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play
            super.apply(view, delegate) }
    }

    /**
     * Hiding and showing the fragment removes and adds the same three listeners as onPause and
     * onResume do.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            mediaPresenter?.unregisterOnPlayModeChangedListener(this)
            mediaPresenter?.unregisterOnPlayStateChangedListener(this)
            mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        } else {
            mediaPresenter?.registerOnPlayModeChangedListener(this)
            mediaPresenter?.registerOnPlayStateChangedListener(this)
            mediaPresenter?.registerOnPlayProgressChangedListener(this)
        }
    }

    /**
     * The listeners are added before super.onResume, then the current song is pushed at once so
     * the screen is filled without waiting for the next change from the player.
     */
    override fun onResume() {
        Log.e("Home", " === MusicContent onResume ")
        mediaPresenter?.registerOnPlayModeChangedListener(this)
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
        val playingSong = LauncherApplication.me.musicPresenter.playingSong
        playingSong?.let {
            Log.e("music", " === MusicContent onResume  ${it} ")
            onChanged(mediaPresenter?.isPlaying ?: false, it)
        }
    }

    override fun onPause() {
        Log.e("Home", " === MusicContent onPause ")
        super.onPause()
        mediaPresenter?.unregisterOnPlayModeChangedListener(this)
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)

    }

    /**
     * The observer is removed and the shared presenter reference is cleared before the presenter
     * is unbound and dropped.
     */
    override fun onDestroy() {
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)
        MusicEntry.musicPresenter = null
        mediaPresenter?.unbind()
        mediaPresenter = null
        super.onDestroy()
    }

    /**
     * A mode other than LOOP, SINGLE or SHUFFLE falls back to the list icon.
     */
    override fun onChanged(mode: PlayMode) {
        modeView?.setImageResource(
            when (mode) {
                PlayMode.LOOP -> R.drawable.style_media_expand_loop
                PlayMode.SINGLE -> R.drawable.style_media_expand_single
                PlayMode.SHUFFLE -> R.drawable.style_media_expand_shuff
                else -> R.drawable.style_media_expand_list
            }
        )
    }

    /**
     * The checkbox listener is cleared first and attached again only after the answer for this
     * song has set isChecked, so showing a song's flag never writes a favorite value back to the
     * provider.
     */
    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        mFavorite?.setOnCheckedChangeListener(null)
        favoriteSong = song
        // The bar's maximum is the song's duration; with no song it falls back to 100000.
        progressBar?.max = song?.duration ?: 100000
        playView?.run {
            mSkinAttr.apply(this, mSkinCore.skinDelegate)
        }
        // A missing or unknown display name shows the mode's default title instead.
        titleView?.text = if (null != song?.displayName && MediaFiles.UNKNOWN != song.displayName) song.displayName else getString(R.string.mode_music_title)
        // Only the UNKNOWN marker is replaced; when there is no song, the text is set to null.
        artistView?.text =
            if (song?.artist == MediaFiles.UNKNOWN) getString(R.string.artist_unknown) else song?.artist
        MusicRes.require().handleMusic(song) { favorite, bmp ->
            // A late answer for an earlier song is dropped.
            if (song !== favoriteSong) return@handleMusic
            mFavorite?.isChecked = favorite
            albumView?.setImageBitmap(bmp)
            song?.let { nonNullSong ->
                mFavorite?.setOnCheckedChangeListener { _, isChecked ->
                    nonNullSong.favorite = isChecked
                    MediaProviderUtils.update(requireContext().contentResolver, nonNullSong)
                }
            }
        }
        // Progress updates are turned on only while the song is playing.
        mediaPresenter?.enablePlayProgress(isPlaying)

        // Gives -1 when there is no song or the song is not in the loaded list.
        val position = song?.let { mAdapter.mData.positionOf(it) } ?: -1
        songsRecyclerView?.let { recyclerView ->
            val first = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // Nothing is redrawn or scrolled when the highlighted row has not changed.
            if (lastPosition != position) {
                if (lastPosition >= 0) {
                    mAdapter.notifyItemChanged(lastPosition)
                }
                // Scrolls only when the target row is at or above the first visible row, or below
                // the last one. For example, going from row 10 to row 13 glides there, because the
                // distance is 3, which is at most 5. Going from row 10 to row 40, or from no
                // previous row (-1), jumps straight to it.
                if (position >= 0 && (position <= first || position > last)) {
                    if (lastPosition != -1 && abs(position - lastPosition) <= 5) {
                        recyclerView.smoothScrollToPosition(position)
                    } else {
                        recyclerView.scrollToPosition(position)
                    }
                }
                if (position >= 0) {
                    mAdapter.notifyItemChanged(position)
                }
                lastPosition = position
            }
        }

    }

    /**
     * Converts milliseconds to whole seconds and then to minutes and seconds; for example,
     * progress 125000 and duration 245000 show "02:05/04:05".
     */
    override fun onChanged(progress: Int, duration: Int) {
        if (!isTouching) {
            progressBar?.setProgress(progress, false)
        }
        val posSec = progress / 1000
        val totalSec = duration / 1000
        val min = posSec / 60
        val sec = posSec % 60
        val min2 = totalSec / 60
        val sec2 = totalSec % 60
        val time = String.format("%02d:%02d/%02d:%02d", min, sec, min2, sec2)
        playTimeView?.text = time
    }

    /**
     * Reads the play list and builds the new nodes on the IO dispatcher, and diffs them against
     * the current children with move detection on. On the main thread it switches between the
     * empty message and the list title, applies the diff and stores the nodes. It then sets
     * lastPosition to the playing song's row in the new list, so the next song change compares
     * against a position that is valid for this list.
     */
    private fun updateList() {
        job?.cancel()
        job = null
        Log.e("Home", "play list ------------>> 00")
        job = CoroutineScope(Dispatchers.IO).launch {
            val audios = MediaProviderUtils.playListAudios(requireContext().contentResolver)
            val nodeList = Node.createNodesWithAdapter(audios, MusicItem::class.java, mAdapter)
            val diffUtilCallback = NodeDiffAdapter(mAdapter.mData.children, nodeList)
            val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(diffUtilCallback, true)

            Log.e("Home", "play list ------------>> 01  ${audios.size}")

            withContext(Dispatchers.Main) {
                noDataMsg?.visibility = if (audios.size > 0) View.GONE else View.VISIBLE
                listTitleView?.visibility = if (audios.size > 0) View.VISIBLE else View.GONE

                // The adapter is told about the changes through the diff result, so the new nodes
                // are stored without a second notification.
                diffResult.dispatchUpdatesTo(mAdapter)
                mAdapter.replaceWithoutNotify(nodeList)
                val position = LauncherApplication.me.musicPresenter.playingSong?.let { mAdapter.mData.positionOf(it) } ?: -1
                if (position >= 0) {
                    songsRecyclerView?.scrollToPosition(position)
                }
                lastPosition = position
            }
        }
    }

}
