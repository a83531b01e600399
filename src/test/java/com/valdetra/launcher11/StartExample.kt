package com.valdetra.launcher11

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valdetra.media.provider.MediaProvider
import com.valdetra.radio.provider.RadioProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: Robolectric is the Android host. Run with
 * `mvn -B test -Dtest=StartExample -Dwidth=1920` (1024, 1280, 1600 or 1920; height 720, mdpi).
 * It registers the media and radio apps' stand-in providers with a few rows, starts MainActivity,
 * lets the main looper run, writes target/launcher-<width>.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val width = System.getProperty("width", "1920").toInt()
        RuntimeEnvironment.setQualifiers("w${width}dp-h720dp-land-mdpi")
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, MediaProvider.AUTHORITY)
        listOf("Song A" to "Artist A", "Song B" to "Artist B").forEach { (title, artist) ->
            media.insert(MediaProvider.listUri(1), ContentValues().apply {
                put(MediaProvider.PATH, "/sdcard/Music/$title.mp3")
                put(MediaProvider.DISPLAY_NAME, title)
                put(MediaProvider.ARTIST, artist)
                put(MediaProvider.DURATION, 185000)
            })
        }
        val radio = Robolectric.setupContentProvider(RadioProvider::class.java, RadioProvider.AUTHORITY)
        radio.insert(RadioProvider.LOCAL_ASSERT, ContentValues().apply {
            put(RadioProvider.CITY, "DEF")
            put(RadioProvider.FREQ, 8750)
            put(RadioProvider.TITLE, "City FM")
        })

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // nothing draws the wallpaper here: the theme's dark colour stands in for it
        bitmap.eraseColor(activity.getColor(R.color.window_bg))
        root.draw(Canvas(bitmap))
        val file = File("target/launcher-$width.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot ${root.width}x${root.height}: ${file.absolutePath}")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
