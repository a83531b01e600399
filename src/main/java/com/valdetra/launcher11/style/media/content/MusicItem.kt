package com.valdetra.launcher11.style.media.content

import android.text.TextUtils

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MusicEntry
import com.valdetra.launcher11.R
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

open class MusicItem : Node<AudioSource>(), MediaPresenter.OnPlayStateChangedListener {
    private var viewHolder: ViewHolder? = null
    private val mPresenter: MediaPresenter
        get() = LauncherApplication.me.musicPresenter

    override fun getViewType(): Int = R.layout.style_online_item_layout

    override fun onBindViewHolder(holder: ViewHolder) {
        // One-based, zero-padded index: position 0 shows "01", position 9 shows "10", position 99
        // shows "100".
        holder.setTextView(R.id.music_item_index, String.format("%02d", holder.layoutPosition + 1))
        // Holders are reused, so clear the cover and selection until registering below tells
        // the play state and the async callback fills the cover.
        holder.setImageView(R.id.music_item_cover, null)
        holder.itemView.isSelected = false
        // Drops any earlier registration first, so rebinding the same item never registers it
        // twice; it re-registers only when there is data. Each row is tagged with the one item it
        // shows: the item it showed before stops listening, and so does the item of a row that
        // is recycled (MusicContent).
        mPresenter.unregisterOnPlayStateChangedListener(this)
        viewHolder?.itemView?.takeIf { it.tag === this }?.tag = null
        (holder.itemView.tag as? MusicItem)?.let { mPresenter.unregisterOnPlayStateChangedListener(it) }
        holder.itemView.tag = this
        viewHolder = holder
        val data = getData()
        if (data != null) {
            mPresenter.registerOnPlayStateChangedListener(this)
            holder.setTextView(R.id.music_item_title, TextUtils.TruncateAt.END)
            holder.setTextView(R.id.music_item_title, data.displayName ?: "")
            if (data.artist == MediaFiles.UNKNOWN) {
                holder.setTextView(R.id.music_item_artist, R.string.artist_unknown)
            } else {
                holder.setTextView(R.id.music_item_artist, data.artist!!)
            }
            MusicRes.require().handleMusic(data) { _, bmp ->
                // A holder rebound meanwhile shows another song and keeps its own cover.
                if (holder.itemView.tag === this) holder.setImageViewWithBimap(R.id.music_item_cover, bmp)
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        getData()?.let {
            // Requires a non-null id. Playlist 1 is played through MusicEntry's presenter, and
            // nothing happens if that presenter is null.
            MusicEntry.musicPresenter?.playPlayListWithId(1, it.id!!)
        }
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        // Selected only when the playing source's path equals this item's path; a null source
        // clears it.
        viewHolder?.itemView?.isSelected = source?.let { it.path == getData()?.path } == true
    }
}
