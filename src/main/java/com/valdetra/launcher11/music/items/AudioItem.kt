/*
 * Binds one AudioSource to a music track row and starts playback when the row is clicked. Binding
 * clears the cover, then fills the favorite box, title, artist and a cover loaded through
 * MusicRes. Subclasses reuse this binding and replace only the click handling.
 */
package com.valdetra.launcher11.music.items

import android.text.TextUtils
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MusicEntry
import com.valdetra.launcher11.R
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

open class AudioItem :Node<AudioSource>() {
    override fun getViewType(): Int {
        return R.layout.music_track_layout
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        // Clearing the cover first keeps a recycled row from showing the previous song's image
        // until the new bitmap arrives.
        holder.setImageView(R.id.music_item_cover, null)
        // Not every layout has the favorite box, so it is only set when found; it is made
        // unclickable so it only shows the state.
        if (holder.findViewById<CheckBox>(R.id.music_item_favorite) != null) {
            val favoriteCheckBox: CheckBox = holder.findViewById<CheckBox>(R.id.music_item_favorite)
            favoriteCheckBox.isChecked = data?.favorite ?: false
            favoriteCheckBox.setClickable(false)
        }

        val song = data
        song?.let {
            // The row is selected only when the playing song has the same path; with nothing
            // playing it is false.
            holder.itemView.isSelected = LauncherApplication.me.musicPresenter.playingSong?.let { it.path == song.path } ?: false


            // A selected row's title scrolls as a marquee, and other titles are cut with an
            // ellipsis at the end.
            holder.setTextView(
                R.id.music_item_title,
                if (holder.itemView.isSelected) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            )
            holder.setTextView(R.id.music_item_title, song.displayName ?: "")
            // The MediaFiles unknown marker is shown as the localized string.
            if (song.artist == MediaFiles.UNKNOWN) {
                holder.setTextView(R.id.music_item_artist, R.string.artist_unknown)
            } else {
                holder.setTextView(R.id.music_item_artist, song.artist!!)
            }
            // The cover arrives through a callback and is set on this holder then.
            MusicRes.require().handleMusic(song) { _, bitmap ->
                holder.setImageViewWithBimap(
                    R.id.music_item_cover,
                    bitmap
                )
            }

        }
    }





    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        // A row with no data or no id does nothing on click.
        data?.let { song ->
            song.id?.let { id ->
                MusicEntry.musicPresenter?.playPlayListWithId(
                    2, id
                )
            }
        }
    }

}
