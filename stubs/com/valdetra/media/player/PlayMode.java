// Stand-in for the media app's (com.valdetra.media, another program) play modes, in the order the mode
// button cycles them: LIST plays the list once and stops at its end, LOOP repeats the list, SINGLE
// repeats the current song, SHUFFLE picks a random song.
package com.valdetra.media.player;

public enum PlayMode {
    LIST, LOOP, SINGLE, SHUFFLE;

    public PlayMode next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
