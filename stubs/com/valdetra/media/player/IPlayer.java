// Stand-in for the media app's (com.valdetra.media, another program) player interface: the online
// (stream) states its players report and the callback told of each change.
package com.valdetra.media.player;

import com.valdetra.media.entities.RadioSource;

public interface IPlayer {
    int ONLINE_IDLE = 0;
    int ONLINE_LOADING = 1;
    int ONLINE_PLAYING = 2;

    interface OnlineCallback {
        void onlineChanged(RadioSource source, int state);
    }
}
