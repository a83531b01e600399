package com.valdetra.launcher11

import com.valdetra.media.entities.AudioSource
import com.valdetra.media.service.MediaPresenter

/**
 * The music presenter of the list on screen (MusicContent or MusicBrowser) and the favourites that
 * MusicBrowser shows, read by the music rows when tapped.
 */
object MusicEntry {
    var musicPresenter: MediaPresenter? = null
    var favorites: List<AudioSource>? = null
}
