/*
 * Track row whose click converts the bound item's id to Int and passes it to playPlayListWithId
 * with 1; a missing data or id does nothing.
 */
package com.valdetra.launcher11.music.items

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.MusicEntry

open class PlayListItem :AudioItem() {

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.let { data ->
            data.id?.toInt()?.let { playListId ->
                MusicEntry.musicPresenter?.playPlayListWithId(
                    1, playListId
                )
            }
        }
    }
}
