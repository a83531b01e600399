/*
 * Track row whose click looks up the song by row position in MusicEntry.favorites and plays it
 * with 3.
 */
package com.valdetra.launcher11.music.items

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.MusicEntry

class FavoriteItem :AudioItem(){
    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        MusicEntry.favorites?.get(position)?.let {
            MusicEntry.musicPresenter?.playPlayListWithId(3, it.id!!)
        }
    }
}
