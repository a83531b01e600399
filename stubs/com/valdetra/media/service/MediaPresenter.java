// Stand-in for the client of the media app's (com.valdetra.media, another program) player services
// "com.valdetra.media.music.MusicService" and "com.valdetra.media.online.OnlineRadioService".
// Here there is no service and no sound: every presenter built for the same service name (in one
// application) shares one simulated player that holds the list being played (read from the media
// provider), play/pause, next/previous by PlayMode, seek, a position that advances with the clock,
// progress ticks every second while playing, and, for the online service, a loading state
// (onlineState 1 for a second, then 2) told to IPlayer.OnlineCallback. The play/next/prev views given
// to a presenter are wired to the player; listeners belong to the presenter that registered them, and a
// mode or state listener is told the current value when it registers.
package com.valdetra.media.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.valdetra.media.entities.MediaSource;
import com.valdetra.media.entities.RadioSource;
import com.valdetra.media.player.IPlayer;
import com.valdetra.media.player.PlayMode;
import com.valdetra.media.provider.MediaProviderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPresenter {
    public static final String ONLINE_SERVICE = "com.valdetra.media.online.OnlineRadioService";
    static final int LOADING_MS = 1000;

    public interface OnPlayModeChangedListener {
        void onChanged(PlayMode mode);
    }

    public interface OnPlayStateChangedListener {
        void onChanged(boolean isPlaying, MediaSource source);
    }

    public interface OnPlayProgressChangedListener {
        void onChanged(int progress, int duration);
    }

    // One set of players per application (a new Application, e.g. in the next test, starts afresh).
    private static Context sApp;
    private static final Map<String, Player> sPlayers = new HashMap<>();

    private static Player player(Context app, String service) {
        synchronized (sPlayers) {
            if (sApp != app) {
                sPlayers.clear();
                sApp = app;
            }
            Player p = sPlayers.get(service);
            if (p == null) sPlayers.put(service, p = new Player(app, service));
            return p;
        }
    }

    private final Player player;
    private final View[] views;
    private boolean progressEnabled;
    private final List<OnPlayModeChangedListener> modeListeners = new CopyOnWriteArrayList<>();
    private final List<OnPlayStateChangedListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<OnPlayProgressChangedListener> progressListeners = new CopyOnWriteArrayList<>();
    private final List<IPlayer.OnlineCallback> onlineCallbacks = new CopyOnWriteArrayList<>();

    public MediaPresenter(Context context, String serviceClassName, View playView, View nextView, View prevView) {
        player = player(context.getApplicationContext(), serviceClassName);
        player.presenters.add(this);
        views = new View[]{playView, nextView, prevView};
        if (playView != null) playView.setOnClickListener(v -> player.playPause());
        if (nextView != null) nextView.setOnClickListener(v -> player.skip(1));
        if (prevView != null) prevView.setOnClickListener(v -> player.skip(-1));
    }

    public boolean isPlaying() {
        return player.playing;
    }

    public MediaSource getPlayingSong() {
        return player.current();
    }

    public int getOnlineState() {
        return player.onlineState;
    }

    public PlayMode getPlayMode() {
        return player.mode;
    }

    public void nextPlayMode() {
        player.mode = player.mode.next();
        for (MediaPresenter p : player.presenters()) {
            for (OnPlayModeChangedListener l : p.modeListeners) l.onChanged(player.mode);
        }
    }

    /** Seeks the playing song to ms milliseconds. */
    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    /** Turns this presenter's progress callbacks (one a second while playing) on or off. */
    public void enablePlayProgress(boolean enable) {
        progressEnabled = enable;
        if (enable) deliverProgress();
    }

    /** Plays list listType (1 play list, 2 all songs, 3 favourites, 8 online stations) from the entry with id. */
    public void playPlayListWithId(int listType, int id) {
        player.playList(listType, id);
    }

    /** Drops this presenter's listeners and view wiring. */
    public void unbind() {
        for (View v : views) {
            if (v != null) v.setOnClickListener(null);
        }
        modeListeners.clear();
        stateListeners.clear();
        progressListeners.clear();
        onlineCallbacks.clear();
        progressEnabled = false;
        player.presenters.remove(this);
    }

    public void registerOnPlayModeChangedListener(OnPlayModeChangedListener l) {
        if (l != null && !modeListeners.contains(l)) {
            modeListeners.add(l);
            l.onChanged(player.mode);
        }
    }

    public void unregisterOnPlayModeChangedListener(OnPlayModeChangedListener l) {
        modeListeners.remove(l);
    }

    /** Registers l and, as the service does on connection, tells it the current state at once. */
    public void registerOnPlayStateChangedListener(OnPlayStateChangedListener l) {
        if (l != null && !stateListeners.contains(l)) {
            stateListeners.add(l);
            l.onChanged(player.playing, player.current());
        }
    }

    public void unregisterOnPlayStateChangedListener(OnPlayStateChangedListener l) {
        stateListeners.remove(l);
    }

    public void registerOnPlayProgressChangedListener(OnPlayProgressChangedListener l) {
        if (l != null && !progressListeners.contains(l)) progressListeners.add(l);
    }

    public void unregisterOnPlayProgressChangedListener(OnPlayProgressChangedListener l) {
        progressListeners.remove(l);
    }

    public void registerOnlineCallback(IPlayer.OnlineCallback callback) {
        if (callback != null && !onlineCallbacks.contains(callback)) onlineCallbacks.add(callback);
    }

    public void unregisterOnlineCallback(IPlayer.OnlineCallback callback) {
        onlineCallbacks.remove(callback);
    }

    private void deliverProgress() {
        MediaSource song = player.current();
        int duration = song != null ? song.getDuration() : 0;
        int progress = player.position();
        for (OnPlayProgressChangedListener l : progressListeners) l.onChanged(progress, duration);
    }

    /** The simulated player of one service. Runs on the main thread. */
    private static final class Player {
        final Context context;
        final boolean online;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Set<MediaPresenter> presenters = Collections.newSetFromMap(new WeakHashMap<>());
        final Random random = new Random();
        List<? extends MediaSource> list = Collections.emptyList();
        int index = -1;
        boolean playing;
        PlayMode mode = PlayMode.LIST;
        int onlineState = IPlayer.ONLINE_IDLE;
        int base;      // position (ms) at `since`
        long since;    // uptime when playing last (re)started or was seeked

        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                MediaSource song = current();
                if (song != null && song.getDuration() > 0 && position() >= song.getDuration()) {
                    complete();
                    return;
                }
                for (MediaPresenter p : presenters()) {
                    if (p.progressEnabled) p.deliverProgress();
                }
                handler.postDelayed(this, 1000);
            }
        };

        final Runnable loaded = () -> {
            onlineState = IPlayer.ONLINE_PLAYING;
            notifyOnline();
        };

        Player(Context context, String service) {
            this.context = context;
            this.online = ONLINE_SERVICE.equals(service);
        }

        List<MediaPresenter> presenters() {
            return new ArrayList<>(presenters);
        }

        MediaSource current() {
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        int position() {
            return playing ? base + (int) (SystemClock.uptimeMillis() - since) : base;
        }

        List<? extends MediaSource> load(int listType) {
            return listType == 8 ? MediaProviderUtils.onlineRadios(context.getContentResolver())
                    : MediaProviderUtils.audios(context.getContentResolver(), listType);
        }

        void playList(int listType, int id) {
            list = load(listType);
            for (int i = 0; i < list.size(); i++) {
                if (Objects.equals(list.get(i).getId(), id)) {
                    start(i);
                    return;
                }
            }
        }

        /** Play/pause; with nothing chosen yet, plays the service's default list from the top. */
        void playPause() {
            if (playing) {
                pause();
            } else if (current() != null) {
                resume();
            } else {
                list = load(online ? 8 : 1);
                if (!list.isEmpty()) start(0);
            }
        }

        /** Next (+1) or previous (-1) as asked by the user; SHUFFLE picks at random, the others wrap. */
        void skip(int step) {
            if (list.isEmpty()) list = load(online ? 8 : 1);
            if (list.isEmpty()) return;
            start(mode == PlayMode.SHUFFLE ? randomIndex() : Math.floorMod(index + step, list.size()));
        }

        /** End of a song: SINGLE repeats it, LOOP wraps, SHUFFLE picks at random, LIST stops after the last. */
        void complete() {
            switch (mode) {
                case SINGLE:
                    start(index);
                    break;
                case LOOP:
                    start((index + 1) % list.size());
                    break;
                case SHUFFLE:
                    start(randomIndex());
                    break;
                default:
                    if (index + 1 < list.size()) {
                        start(index + 1);
                    } else {
                        handler.removeCallbacks(tick);
                        base = current().getDuration();
                        playing = false;
                        notifyState();
                    }
            }
        }

        int randomIndex() {
            if (list.size() < 2) return 0;
            int i;
            do {
                i = random.nextInt(list.size());
            } while (i == index);
            return i;
        }

        void start(int i) {
            index = i;
            base = 0;
            playing = false;
            resume();
        }

        void resume() {
            playing = true;
            since = SystemClock.uptimeMillis();
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 1000);
            if (online) {
                onlineState = IPlayer.ONLINE_LOADING;
                handler.removeCallbacks(loaded);
                handler.postDelayed(loaded, LOADING_MS);
            }
            notifyState();
            if (online) notifyOnline();
        }

        void pause() {
            base = position();
            playing = false;
            handler.removeCallbacks(tick);
            if (online) {
                onlineState = IPlayer.ONLINE_IDLE;
                handler.removeCallbacks(loaded);
            }
            notifyState();
            if (online) notifyOnline();
        }

        void seekTo(int ms) {
            MediaSource song = current();
            if (song == null) return;
            base = Math.max(0, song.getDuration() > 0 ? Math.min(ms, song.getDuration()) : ms);
            since = SystemClock.uptimeMillis();
            for (MediaPresenter p : presenters()) {
                if (p.progressEnabled) p.deliverProgress();
            }
        }

        void notifyState() {
            MediaSource song = current();
            for (MediaPresenter p : presenters()) {
                for (OnPlayStateChangedListener l : p.stateListeners) l.onChanged(playing, song);
            }
        }

        void notifyOnline() {
            MediaSource song = current();
            RadioSource station = song instanceof RadioSource ? (RadioSource) song : null;
            for (MediaPresenter p : presenters()) {
                for (IPlayer.OnlineCallback cb : p.onlineCallbacks) cb.onlineChanged(station, onlineState);
            }
        }
    }
}
