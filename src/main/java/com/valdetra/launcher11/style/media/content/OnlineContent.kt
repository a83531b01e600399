/*
 * Online radio screen: shows the current station's title, details, cover and favorite flag, a
 * skinned play button and a list of stations. The list is built and diffed on the IO dispatcher
 * from RadioRes, then applied on the main thread. A content observer on the playlist URI schedules
 * reloads through updateRunner. While resumed or shown, the fragment listens to the global online
 * presenter. Each play-state change refreshes the header, rebinds the favorite box, and redraws
 * and scrolls to the playing row. Listeners are removed on pause or hide; the observer and the
 * local presenter are released in onDestroy.
 */
package com.valdetra.launcher11.style.media.content

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.StyleFragment
import com.valdetra.launcher11.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.SkinCore

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

import kotlin.math.absoluteValue

/**
 * Both presenter callbacks end up redrawing the play button through mSkinAttr, so its icon follows
 * loading, playing and stopped states.
 */
class OnlineContent : StyleFragment(R.layout.auto_style_online_content), MediaPresenter.OnPlayStateChangedListener,
    IPlayer.OnlineCallback {
    /**
     * Only the latest list load is kept: updateList cancels this job before launching another.
     */
    private var job: Job? = null

    /**
     * 当前是否正在播放状态：播放中/缓冲中
     */
    private var playView: ImageView? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null

    //播放列表
    internal var songsRecyclerView: RecyclerView? = null
    /**
     * Positions looked up in its mData drive which rows are redrawn and where the list scrolls.
     */
    internal var mAdapter = NodeAdapter()

    //专辑图
    private var albumView: ImageView? = null

    /**
     * 全局广播播放器
     */
    internal val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter
    /**
     * Created with the service class name and the play, next and prev buttons; unbind is called on
     * it in onDestroy.
     */
    private var mOnline: MediaPresenter? = null
    private var mFavorite: CheckBox? = null
    private val mSkinCore by lazy { SkinCore.skinCore() }

    /**
     * 无播放目录提示
     */
    internal var noDataMsg: View? = null
    internal var listTitleView: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)

        this.albumView = view.findViewById(R.id.style_radio_icon)
        this.mFavorite = view.findViewById(R.id.style_music_favorite)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)
        listTitleView = view.findViewById(R.id.tv_onlinelist)

        mOnline = MediaPresenter(
            requireContext(), "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.music_play_pause),
            requireView().findViewById(R.id.music_next),
            requireView().findViewById(R.id.music_prev)
        )

        // mSkinAttr is declared further down, but property initializers run during construction,
        // so it is ready by the time onViewCreated runs.
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }

        albumView?.setOnClickListener {
            // setPackage limits this action to the com.valdetra.media app, which opens its online
            // screen.
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        songsRecyclerView = view.findViewById(R.id.style_radio_list)
        songsRecyclerView?.let {
            it.layoutManager = JLinearLayoutManager(view.context)
            it.adapter = mAdapter
            val itemAnimator = DefaultItemAnimator()
            itemAnimator.addDuration = 250L
            itemAnimator.removeDuration = 250L
            it.itemAnimator = itemAnimator

            it.tag = this
            // The item of a recycled row stops listening to the player.
            it.setRecyclerListener { holder ->
                (holder.itemView.tag as? OnlineItem)?.let { LauncherApplication.me.onlinePresenter.unregisterOnPlayStateChangedListener(it) }
            }
        }

        // Loads the list once now; later reloads come from the observer on list/8 registered next.
        updateRunner.run()
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.media/list/8"),
            false, handlePlayList
        )
    }

    /**
     * Hiding a fragment does not pause it, so listeners are dropped while hidden and re-added when
     * shown, matching onPause and onResume.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            //隐藏
            globalOnline.unregisterOnPlayStateChangedListener(this)
            globalOnline.unregisterOnlineCallback(this)
        } else {
            //显示
            globalOnline.registerOnPlayStateChangedListener(this)
            globalOnline.registerOnlineCallback(this)
        }
    }

    /**
     * Listeners are registered first. The header and button are then refreshed, because the song
     * or state may have changed while paused.
     */
    override fun onResume() {
        globalOnline.registerOnPlayStateChangedListener(this)
        globalOnline.registerOnlineCallback(this)
        super.onResume()

        globalOnline.playingSong?.let {
            Log.e(TAG, " MusicContent onResume " + " ${it} ")
            // Falls back to false when the local presenter is null.
            onChanged(mOnline?.isPlaying ?: false, it)
        }

        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
    }

    override fun onPause() {
        super.onPause()
        globalOnline.unregisterOnPlayStateChangedListener(this)
        globalOnline.unregisterOnlineCallback(this)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy while requireContext still has a context.
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)
        mOnline?.unbind()
        super.onDestroy()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e(TAG, " >>>>>>>  00 mSkinAttr  onChanged")
        // Drops the listener bound to the previous song so it cannot write to that song. A new
        // listener for this song is attached below only when song is non-null.
        mFavorite?.setOnCheckedChangeListener(null)
        // The button is redrawn after a 100 ms delay on the main thread. Nothing is posted when mh
        // is null.
        mh?.postDelayed({
            CoroutineScope(Dispatchers.Main).launch {
                playView?.let {
                    mSkinAttr.apply(it, mSkinCore.skinDelegate)
                }
            }
        }, 100)
        song?.let {
            mFavorite?.setOnCheckedChangeListener { compoundButton, checked ->
                it.setFavorite(checked)
                MediaProviderUtils.update(requireContext().contentResolver, it)
            }
        }

        // A null radio gives the default title and an unchecked favorite. The artist line joins
        // country, local and type with spaces, so all-null yields two spaces.
        RadioRes.require().handleOnline(song?.path) { radio, bmp ->
            this.mFavorite?.isChecked = radio?.favorite ?: false
            this.albumView?.setImageBitmap(bmp)
            this.titleView?.text = radio?.title ?: getString(R.string.mode_online_title)
            this.artistView?.text = "${radio?.country ?: ""} ${radio?.local ?: ""} ${radio?.type ?: ""}"
        }

        // -1 means there is no song; the steps below act only on positions of 0 or more.
        val position = song?.let { mAdapter.mData.positionOf(it) } ?: -1

        songsRecyclerView?.let { recyclerView ->
            val firstVisible =
                (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastVisible =
                (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

            // Work is done only when the playing row moved. The old row and the new row are both
            // redrawn.
            if (lastPosition != position) {
                //不是同一个位置
                if (lastPosition >= 0)
                    mAdapter.notifyItemChanged(lastPosition)
                if (position >= 0) {
                    // Scrolls only if the row is at or above the first visible row or below the
                    // last. With rows 3 to 9 visible, position 3 or 10 scrolls and 5 does not.
                    if (position <= firstVisible || position > lastVisible) {
                        // Jumps of up to 5 rows from a known row animate. For example, 4 to 9
                        // scrolls smoothly, while 4 to 10, or any move from -1, jumps directly.
                        if (lastPosition != -1 && (position - lastPosition).absoluteValue <= 5) {
                            recyclerView.smoothScrollToPosition(position)
                        } else {
                            recyclerView.scrollToPosition(position)
                        }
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
     * Lazy, so it is first created when onViewCreated registers it.
     */
    private val handlePlayList by lazy { PlayListObserver(this, mh) }
    /**
     * Kept as one Runnable so the observer can remove and repost the same instance, collapsing
     * bursts of changes.
     */
    val updateRunner = object : Runnable {
        override fun run() {
            Log.e(TAG, " ---------------->> updateRunner")

            updateList()
        }
    }

    /**
     * Row last treated as playing, -1 for none. It is set by onChanged and by every applied list
     * load.
     */
    private var lastPosition = -1
    private fun updateList() {
        job?.cancel()
        job = null
        Log.e(TAG, "online play list ------------>> 00")
        // A null onlineList leaves the list, the messages and lastPosition unchanged.
        job = CoroutineScope(Dispatchers.IO).launch {
            RadioRes.require().onlineList?.let { list ->
                Log.e(TAG, "online play list ------------>> 01 size : ${list.size}")
                val newList =
                    Node.createNodesWithAdapter(list, OnlineItem::class.java, this@OnlineContent.mAdapter)
                // The diff is taken against the adapter's current children, with move detection
                // on.
                val diff = DiffUtil.calculateDiff(
                    NodeDiffAdapter(this@OnlineContent.mAdapter.mData.children, newList), true
                )
                Log.e(TAG, "play list ------------>> 01  ${list.size}")

                withContext(Dispatchers.Main) {

                    noDataMsg?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    listTitleView?.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE

                    // The diff's notifications animate the change, and replaceWithoutNotify
                    // installs the new nodes without a further notify. Both run in this
                    // main-thread block.
                    diff.dispatchUpdatesTo(this@OnlineContent.mAdapter)
                    this@OnlineContent.mAdapter.replaceWithoutNotify(newList)

                    // Recomputed against the new nodes, since old positions may no longer match.
                    // Resetting lastPosition makes later onChanged calls compare against this
                    // list.
                    val position =
                        LauncherApplication.me.onlinePresenter.playingSong?.let {
                            this@OnlineContent.mAdapter.mData.positionOf(it)
                        } ?: -1
                    if (position >= 0) {
                        songsRecyclerView?.scrollToPosition(position)
                    }
                    lastPosition = position
                }
            }
        }
    }


    /**
     * Source and state are unused: MediaSkinAttr reads the loading and playing state from
     * globalOnline itself.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        Log.e(TAG, ">>>>>>>>>>>>>>>> #######  010101   onlineChanged source: $source  state: $state ")
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
    }

    /**
     * The play icon is only the starting default; each apply overwrites defId from the player
     * state.
     */
    internal val mSkinAttr: MediaSkinAttr = MediaSkinAttr(
        this,
        R.drawable.icon_style_media_play
    )


    companion object {
        const val TAG = "Online"
    }
}
