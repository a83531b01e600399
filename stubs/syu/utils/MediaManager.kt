// Stand-in for the maker's syu.utils library (MediaManager): requests audio focus through AudioManager,
// one manager per tag.
package syu.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

class MediaManager private constructor(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Returns AudioManager.AUDIOFOCUS_REQUEST_GRANTED, _FAILED or _DELAYED. */
    fun requestAudioFocus(streamType: Int, durationHint: Int, listener: AudioManager.OnAudioFocusChangeListener): Int {
        val request = AudioFocusRequest.Builder(durationHint)
            .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
            .setOnAudioFocusChangeListener(listener)
            .build()
        return audioManager.requestAudioFocus(request)
    }

    companion object {
        private val managers = HashMap<String, MediaManager>()

        @JvmStatic
        fun createManager(context: Context, tag: String): MediaManager = synchronized(managers) {
            managers.getOrPut(tag) { MediaManager(context.applicationContext) }
        }
    }
}
