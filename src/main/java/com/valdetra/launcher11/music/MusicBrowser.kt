/*
 * Shows one of three song lists picked by a RadioGroup tab, loading it when the view is created,
 * when the tab changes and when the media provider reports a list change. load runs the query on
 * the IO dispatcher in the view's lifecycle scope and replaces the adapter's nodes on the main
 * thread; a newer load cancels the older one. While resumed, play-state changes rebind the rows,
 * and while the view exists the music presenter is published in MusicEntry.
 */
package com.valdetra.launcher11.music

import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MusicEntry
import com.valdetra.launcher11.R
import com.valdetra.launcher11.music.items.AudioItem
import com.valdetra.launcher11.music.items.FavoriteItem
import com.valdetra.launcher11.music.items.PlayListItem
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

/**
 * Content panel of the base UI for local music: the play list, all songs or the favourites; a tap
 * plays from that list.
 */
class MusicBrowser : BaseFragment(R.layout.music_browser) {
    private val songsAdapter = NodeAdapter()
    private var tabs: RadioGroup? = null
    private var emptyView: View? = null
    /**
     * The running load, cancelled by the next one.
     */
    private var loadJob: Job? = null

    private val presenter: MediaPresenter
        get() = LauncherApplication.me.musicPresenter

    /**
     * A single Runnable instance, so removeCallbacks can find the pending reload.
     */
    private val reloadRunner = Runnable { load() }

    // The provider notifies /list/N; a burst of changes reloads once, 300 ms after the last one.
    private val listObserver by lazy {
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                // Changes at 0, 100 and 250 ms leave one reload, run at 550 ms.
                mh?.removeCallbacks(reloadRunner)
                mh?.postDelayed(reloadRunner, 300)
            }
        }
    }

    // The playing row is marked, so rows are rebound when the song changes.
    private val playStateListener = object : MediaPresenter.OnPlayStateChangedListener {
        override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
            songsAdapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set while this view exists; onDestroyView clears it.
        MusicEntry.musicPresenter = presenter
        emptyView = view.findViewById(R.id.music_browser_empty)
        view.findViewById<RecyclerView>(R.id.music_browser_list).apply {
            layoutManager = JLinearLayoutManager(requireContext())
            adapter = songsAdapter
        }
        tabs = view.findViewById<RadioGroup>(R.id.music_browser_tabs).apply {
            setOnCheckedChangeListener { _, _ -> load() }
        }
        // The first list loads before the observer is registered; later changes schedule a reload.
        load()
        // notifyForDescendants is true so notifications for the per-list URIs below LISTS_URI
        // reach this observer.
        requireContext().contentResolver.registerContentObserver(LISTS_URI, true, listObserver)
    }

    override fun onResume() {
        super.onResume()
        // Play-state events reach the rows only while resumed; onPause removes the listener.
        presenter.registerOnPlayStateChangedListener(playStateListener)
    }

    override fun onPause() {
        presenter.unregisterOnPlayStateChangedListener(playStateListener)
        super.onPause()
    }

    override fun onDestroyView() {
        requireContext().contentResolver.unregisterContentObserver(listObserver)
        // A pending reload is dropped so load does not run after the view is gone, where
        // viewLifecycleOwner would throw.
        mh?.removeCallbacks(reloadRunner)
        // Cleared only if it still points to this presenter, so a presenter set by another screen
        // stays.
        if (MusicEntry.musicPresenter === presenter) MusicEntry.musicPresenter = null
        super.onDestroyView()
    }

    private fun load() {
        // Without tabs, the play list is loaded.
        val tab = tabs?.checkedRadioButtonId ?: R.id.music_browser_playlist
        val resolver = requireContext().contentResolver
        // Cancelling the older job keeps a slow query for an old tab from replacing a newer list.
        loadJob?.cancel()
        // Launched in the view's lifecycle scope, so the job ends with the view.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val songs = withContext(Dispatchers.IO) {
                when (tab) {
                    R.id.music_browser_songs -> MediaProviderUtils.audios(resolver, 2)
                    R.id.music_browser_favorites -> MediaProviderUtils.audios(resolver, 3)
                    else -> MediaProviderUtils.playListAudios(resolver)
                }
            }
            val nodes = when (tab) {
                R.id.music_browser_songs -> Node.createNodesWithAdapter(songs, AudioItem::class.java, songsAdapter)
                R.id.music_browser_favorites -> {
                    // FavoriteItem plays by position in this list.
                    MusicEntry.favorites = songs
                    Node.createNodesWithAdapter(songs, FavoriteItem::class.java, songsAdapter)
                }
                else -> Node.createNodesWithAdapter(songs, PlayListItem::class.java, songsAdapter)
            }
            // All rows are replaced at once; the empty view shows when the query returned no song.
            songsAdapter.replace(nodes)
            emptyView?.visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private val LISTS_URI: Uri = Uri.parse("content://com.valdetra.media/list")

        /**
         * One shared instance, created on first use.
         */
        val me: MusicBrowser by lazy { MusicBrowser() }
    }
}
