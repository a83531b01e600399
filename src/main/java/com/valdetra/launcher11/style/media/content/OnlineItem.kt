package com.valdetra.launcher11.style.media.content

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.service.MediaPresenter

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class OnlineItem : Node<RadioSource>(), MediaPresenter.OnPlayStateChangedListener {
    private var viewHolder: ViewHolder? = null
    private val mPresenter: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter

    override fun getViewType(): Int = R.layout.style_online_item_layout

    override fun onBindViewHolder(holder: ViewHolder) {
        holder.setTextView(R.id.music_item_index, String.format("%02d", holder.layoutPosition + 1))
        holder.setImageView(R.id.music_item_cover, null)
        holder.itemView.isSelected = false
        // Unregister before registering so a rebound item holds one registration; with no data it
        // stays unregistered. Each row is tagged with the one item it shows: the item it showed
        // before stops listening, and so does the item of a row that is recycled (OnlineContent).
        mPresenter.unregisterOnPlayStateChangedListener(this)
        viewHolder?.itemView?.takeIf { it.tag === this }?.tag = null
        (holder.itemView.tag as? OnlineItem)?.let { mPresenter.unregisterOnPlayStateChangedListener(it) }
        holder.itemView.tag = this
        viewHolder = holder
        val data = getData()
        if (data != null) {
            mPresenter.registerOnPlayStateChangedListener(this)
            // A null radioSource falls back to the mode_online_title string. The artist line joins
            // country, local and type with spaces, so missing parts leave blank gaps.
            RadioRes.require().handleOnline(data.path) { radioSource, bmp ->
                // A holder rebound meanwhile shows another station and keeps its own texts.
                if (holder.itemView.tag !== this) return@handleOnline
                holder.setTextView(R.id.music_item_title, radioSource?.title
                    ?: holder.itemView.resources.getString(R.string.mode_online_title))
                holder.setTextView(R.id.music_item_artist, "${radioSource?.country
                    ?: ""} ${radioSource?.local ?: ""} ${radioSource?.type ?: ""}")
                holder.setImageViewWithBimap(R.id.music_item_cover, bmp)
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        getData()?.let {
            // Requires a non-null id; starts playlist 8 on the online presenter.
            mPresenter.playPlayListWithId(8, it.id!!)
        }
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        viewHolder?.itemView?.isSelected = source?.let { it.path == getData()?.path } == true
    }

    /**
     * Items are equal when their data is equal; any other type falls back to the inherited
     * comparison.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is OnlineItem) {
            getData() == other.getData()
        } else {
            super.equals(other)
        }
    }

}
