/*
 * Debounces playlist changes: each change removes any pending updateRunner and reposts it 300 ms
 * later, so a burst causes one reload.
 */
package com.valdetra.launcher11.style.media.content

import android.database.ContentObserver
import android.os.Handler
import android.util.Log

class PlayListObserver(private val content: OnlineContent, handler: Handler?) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        Log.e("Online", " ---------------->> online handlePlayList")
        content.mh?.removeCallbacks(content.updateRunner)
        content.mh?.postDelayed(content.updateRunner, 300)
    }
}
