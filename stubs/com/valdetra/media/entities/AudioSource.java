// Stand-in for the media app's (com.valdetra.media, another program) song record: a row of its songs
// table (lists 1, 2 and 3 of its provider).
package com.valdetra.media.entities;

public class AudioSource extends MediaSource {
    public AudioSource(Integer id, String path, String displayName, String artist, int duration, boolean favorite) {
        super(id, path, displayName, artist, duration, favorite);
    }
}
