/*
 * Keeps one media controller at a time in controller and turns its state into the LiveData fields
 * that screens observe. start registers for active-session changes and hands the first controller
 * to follow, which moves the callback from the old controller to the new one, publishes the player
 * app and calls update. update reads the title, artist, play state and artwork, then restarts the
 * ticker, which refreshes the play time each second only while the state is playing. start must
 * run first, since follow, appOf and update use the context it stores.
 */
package com.valdetra.launcher.media

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.MutableLiveData

/** Title, artist and play state (PlaybackState.STATE_*; 3 = playing) of the followed session. */
data class Id3(val title: CharSequence?, val artist: CharSequence?, val playState: Int)

/** Length and position in ms; -1 when not known. */
data class PlayTime(val duration: Long, val currentTimeMs: Long) {
    fun isValid(): Boolean = duration > 0 && currentTimeMs >= 0
}

/**
 * Follows the active media session of other players (the first one MediaSessionManager reports):
 * what plays, its position and artwork, and the player app. Needs the right to read the sessions
 * (a system launcher has it); without it nothing is reported.
 */
object MediaManager {
    private const val TAG = "MediaManager"

    /**
     * Starts with no title or artist and STATE_NONE, so observers get a value before any session
     * is followed.
     */
    val mId3 = MutableLiveData(Id3(null, null, PlaybackState.STATE_NONE))
    /**
     * Starts at -1/-1, which PlayTime.isValid rejects until a session reports a length and a
     * position.
     */
    val mPlayTime = MutableLiveData(PlayTime(-1, -1))
    val mIcon = MutableLiveData<Drawable?>(null)
    /**
     * No initial value; follow sets it on each switch of session, including the switch to none.
     */
    val mMediaApp = MutableLiveData<MediaApp>()
    val mDisplayId = MutableLiveData(0)

    private lateinit var context: Context
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Changed only in follow, which also moves the callback, so the callback is registered on this
     * controller alone.
     */
    private var controller: MediaController? = null

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
        follow(controllers?.firstOrNull())
    }

    /**
     * Registered with the main-looper handler, so update and follow run on the main thread, where
     * LiveData.value may be set.
     */
    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = update()
        override fun onPlaybackStateChanged(state: PlaybackState?) = update()
        override fun onSessionDestroyed() = follow(null)
    }

    // While playing, the position is refreshed every second.
    private val ticker = object : Runnable {
        override fun run() {
            updatePlayTime()
            // Reschedules itself only while playing; a pause or stop ends the chain, and update
            // starts it again on the next state change.
            if (controller?.playbackState?.state == PlaybackState.STATE_PLAYING) handler.postDelayed(this, 1000)
        }
    }

    /** Starts following the sessions; called once by the application. */
    fun start(context: Context) {
        // This object outlives any activity, so only the application context is kept.
        this.context = context.applicationContext
        val sessions = context.getSystemService(MediaSessionManager::class.java)
        try {
            sessions.addOnActiveSessionsChangedListener(sessionsListener, null)
            // The current sessions are read once here because the listener reports only later
            // changes.
            follow(sessions.getActiveSessions(null).firstOrNull())
        } catch (e: SecurityException) {
            Log.w(TAG, "no access to the media sessions", e)
        }
    }

    private fun follow(next: MediaController?) {
        // A repeat report of the same session returns early, so the callback is not registered
        // twice; with next null it always goes on and clears the app and the track.
        if (next?.sessionToken == controller?.sessionToken && next != null) return
        // The old controller is unhooked first so its late events cannot overwrite the new
        // session's values.
        controller?.unregisterCallback(callback)
        controller = next
        next?.registerCallback(callback, handler)
        // With no session, observers get an invalid MediaApp rather than keeping the previous
        // player.
        mMediaApp.value = next?.let { appOf(it.packageName) } ?: MediaApp("", null, null)
        update()
    }

    private fun appOf(pkg: String): MediaApp {
        val pm = context.packageManager
        return try {
            val info = pm.getApplicationInfo(pkg, 0)
            MediaApp(pkg, pm.getApplicationLabel(info), pm.getApplicationIcon(info))
        } catch (e: PackageManager.NameNotFoundException) {
            // An app that cannot be found still yields a valid MediaApp, titled by its package
            // name and without an icon.
            MediaApp(pkg, pkg, null)
        }
    }

    private fun update() {
        val metadata = controller?.metadata
        // No controller or no playback state reads as STATE_NONE.
        val state = controller?.playbackState?.state ?: PlaybackState.STATE_NONE
        mId3.value = Id3(
            metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
                ?: metadata?.getText(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
            metadata?.getText(MediaMetadata.METADATA_KEY_ARTIST),
            state
        )
        // METADATA_KEY_ART is preferred; ALBUM_ART is the fallback.
        val art = metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
        if (art == null) {
            // Null is posted only while an icon is showing, so observers are not woken for
            // nothing.
            if (mIcon.value != null) mIcon.value = null
        } else if ((mIcon.value as? BitmapDrawable)?.bitmap !== art) {
            // The check compares bitmap identity, so repeated metadata carrying the same Bitmap
            // object keeps the current drawable; only a new object is wrapped.
            mIcon.value = BitmapDrawable(context.resources, art)
        }
        // Removing the pending tick before running it keeps a single ticker chain, however many
        // times update is called in a second.
        handler.removeCallbacks(ticker)
        ticker.run()
    }

    private fun updatePlayTime() {
        // A missing or non-positive length becomes -1.
        val duration = controller?.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.takeIf { it > 0 } ?: -1L
        val state = controller?.playbackState
        var position = state?.position ?: PlaybackState.PLAYBACK_POSITION_UNKNOWN
        // An unknown (negative) position, or any state other than playing, is published as
        // reported.
        if (state != null && position >= 0 && state.state == PlaybackState.STATE_PLAYING) {
            // The reported position is as of lastPositionUpdateTime, so it is moved on by the
            // elapsed time times the speed: 10000 reported 2500 ms ago at speed 1.0 gives 12500,
            // capped to 12000 when that is the length.
            position += ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
            if (duration > 0) position = position.coerceAtMost(duration)
        }
        val time = PlayTime(duration, position)
        // PlayTime is a data class, so an unchanged pair does not notify observers.
        if (mPlayTime.value != time) mPlayTime.value = time
    }
}
