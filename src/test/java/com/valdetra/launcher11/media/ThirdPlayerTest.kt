/*
 * Tests how the launcher shows and controls another app's media session under appId 10. play
 * installs a package labelled Player with a launcher activity, creates a session controller with
 * its package, metadata and playing state, and hands it to the MediaSessionManager shadow.
 * openAppId(10) and an idle then let the cards pick it up. The artwork is rounded on the IO
 * dispatcher, so waitFor runs the main looper until a card's icon is the 120 px rounded red bitmap
 * or, for a track without artwork, the music_icon_00 fallback. Key presses are read back from
 * AutoManager's sent list through keys, which keeps only the trailing number of each command(0,
 * 133, n) entry.
 */
package com.valdetra.launcher11.media

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher11.R
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.startLauncher
import com.valdetra.launcher11.style.StyleContainer1600x720
import com.valdetra.launcher11.style.media.StyleMediaWidget
import com.valdetra.launcher11.style.negative.NegativeMedia
import com.valdetra.manger.AutoManager
import com.valdetra.utils.BitmapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.valdetra.launcher.media.MediaController as MediaCtrlBar
import com.valdetra.launcher11.until
import com.valdetra.launcher11.uncaught

/** The cards of another app's media session (appId 10). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThirdPlayerTest {
    /**
     * The application whose package manager and session manager shadows the tests fill in.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val player = "com.example.player"
    /**
     * A 64 px solid red square, so after rounding the centre is red and a corner is transparent.
     */
    private val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /**
     * The artist is always "Band", and art is added only when given, so the untitled case can
     * leave out both art and length.
     */
    private fun metadata(title: String, art: Bitmap?, duration: Long): MediaMetadata =
        MediaMetadata.Builder().putText(MediaMetadata.METADATA_KEY_TITLE, title)
            .putText(MediaMetadata.METADATA_KEY_ARTIST, "Band")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
            .apply { if (art != null) putBitmap(MediaMetadata.METADATA_KEY_ART, art) }.build()

    /**
     * Playing at 50000 ms with speed 1, which the cards show as 50 s.
     */
    private fun at50s() = PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 50000, 1f).build()

    /** Installs the player app and starts its session: "Track 1" by "Band", at 50 s of 200 s, with artwork. */
    private fun play(): MediaController {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = player
            applicationInfo = ApplicationInfo().apply { packageName = player; nonLocalizedLabel = "Player" }
        })
        val main = ComponentName(player, "$player.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // A controller over a new session's token; the shadow then overrides its package name,
        // metadata and playback state.
        val session = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(session).setPackageName(player)
        shadowOf(session).setMetadata(metadata("Track 1", red, 200000))
        shadowOf(session).setPlaybackState(at50s())
        // Registering the controller makes it one of the active sessions that MediaSessionManager
        // reports.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(session)
        return session
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun Fragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Null when the icon holds no bitmap drawable, so the checks below fail instead of throwing.
     */
    private fun Fragment.icon(): Bitmap? = (requireView().findViewById<ImageView>(R.id.media_icon).drawable as? BitmapDrawable)?.bitmap

    /** The cards round the artwork on the IO dispatcher: run the main looper until it is back. */
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue("never: $what", until(done))

    /** The rounded 120 px artwork: red inside, transparent corner. */
    private fun Bitmap?.isRoundedRed() = this != null && width == 120 &&
        getPixel(60, 60) == Color.RED && Color.alpha(getPixel(0, 0)) == 0

    /**
     * Sets the page without a smooth scroll, then idles 500 ms so the page's fragments are
     * resumed, which find requires.
     */
    private fun showPage(pager: Fragment, index: Int, id: Int = R.id.viewPager) {
        pager.requireView().findViewById<ViewPager2>(id).setCurrentItem(index, false)
        idle(500)
    }

    /** The media keys asked of the device (the platform stand-in dispatches them through AudioManager). */
    private fun keys() = AutoManager.requestInstance().sent.mapNotNull { Regex("""command\(0, 133, (\d+)\)""").matchEntire(it)?.groupValues?.get(1)?.toInt() }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun styleCardAndNegativeCardShowAndControlThePlayer() {
        val activity = startLauncher()
        val session = play()
        // The session is registered before appId 10 is opened.
        AutoManager.requestInstance().openAppId(10)
        idle(500)

        val card = activity.find<StyleMediaWidget>()!!
        assertEquals("Track 1", card.text(R.id.media_title))
        assertEquals("Band", card.text(R.id.media_artist))
        assertEquals("Player", card.text(R.id.style_media_app_title))
        assertNotNull(card.requireView().findViewById<ImageView>(R.id.style_media_app_icon).drawable)
        val bar = card.requireView().findViewById<ProgressBar>(R.id.media_progress)
        assertTrue(card.shown(R.id.media_progress))
        assertEquals(200000, bar.max)
        // Progress is in milliseconds: 50000 / 1000 = 50.
        assertEquals(50, bar.progress / 1000)
        waitFor("rounded artwork on the card") { card.icon().isRoundedRed() }

        AutoManager.requestInstance().sent.clear()
        for (id in listOf(R.id.media_prev, R.id.media_play_pause, R.id.media_next)) card.requireView().findViewById<View>(id).performClick()
        // One key per button, in tap order.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT), keys())
        card.requireView().findViewById<View>(R.id.media_icon).performClick()
        // Tapping the artwork opens the player's launcher activity.
        assertEquals(player, shadowOf(app).nextStartedActivity.component?.packageName)

        showPage(activity.find<StyleContainer1600x720>()!!, 1)
        val negative = activity.find<NegativeMedia>()!!
        // Sends the same state again so the negative card, created only when page 1 was shown,
        // gets a playback callback.
        shadowOf(session).executeOnPlaybackStateChanged(at50s())
        idle()
        assertEquals("Track 1", negative.text(R.id.media_title))
        assertEquals("00:50", negative.text(R.id.media_play_time))
        // 03:20 is the 200 s length, not the 150 s left.
        assertEquals("03:20", negative.text(R.id.media_play_remine))
        assertTrue(negative.shown(R.id.style_media_app_icon))
        waitFor("rounded artwork on the negative card") { negative.icon().isRoundedRed() }
        negative.requireView().findViewById<View>(R.id.media_icon).performClick()
        assertEquals(player, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    @Config(qualifiers = "w1024dp-h720dp-land-mdpi")
    fun baseUiControlBarAndNegativePageWidgetShowThePlayer() {
        val activity = startLauncher()
        play()
        AutoManager.requestInstance().openAppId(10)
        idle(500)

        val bar = activity.find<MediaCtrlBar>()!!
        assertEquals("Track 1", bar.text(R.id.media_title))
        val playPause = bar.requireView().findViewById<ImageView>(R.id.media_ctrl_play_pause)
        // While playing, the play/pause button shows the pause image.
        assertEquals(R.drawable.music_ctr_pause, shadowOf(playPause.drawable).createdFromResId)
        assertNotNull(bar.requireView().findViewById<ImageView>(R.id.media_app_icon).drawable)
        waitFor("rounded artwork and blurred background on the bar") {
            // The bar also gets a blurred BitmapDrawable background from the same IO work.
            bar.icon().isRoundedRed() && bar.requireView().background is BitmapDrawable
        }

        // At 1024 the root fragment's pager has the id viewpage, and its page 0 holds MediaWidget.
        showPage(activity.supportFragmentManager.findFragmentById(R.id.root_fragment)!!, 0, R.id.viewpage)
        val widget = activity.find<MediaWidget>()!!
        assertEquals("Track 1", widget.text(R.id.media_title))
        assertEquals("Player", widget.text(R.id.app_title))
        waitFor("rounded artwork and blurred background on the widget") {
            widget.icon().isRoundedRed() && widget.requireView().background is BitmapDrawable
        }
        AutoManager.requestInstance().sent.clear()
        widget.requireView().findViewById<View>(R.id.media_play_pause).performClick()
        bar.requireView().findViewById<View>(R.id.media_ctrl_next).performClick()
        // Presses from the widget and from the bar land in one list, in tap order.
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT), keys())
    }

    @Test
    @Config(qualifiers = "w1024dp-h720dp-land-mdpi")
    fun barAndWidgetThatGoAwayWhileTheArtworkIsRoundedLeaveItUndone() {
        val activity = startLauncher()
        play()
        AutoManager.requestInstance().openAppId(10)
        idle(500)
        val bar = activity.find<MediaCtrlBar>()!!
        showPage(activity.supportFragmentManager.findFragmentById(R.id.root_fragment)!!, 0, R.id.viewpage)
        val widget = activity.find<MediaWidget>()!!
        // Waited for so the first rounding is done before the new artwork starts another.
        waitFor("artwork on the widget") { widget.icon().isRoundedRed() }
        val blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val errors = uncaught {
            // new artwork, and both views are gone before the rounded bitmaps are back
            MediaManager.mIcon.value = BitmapDrawable(app.resources, blue)
            // commitNow removes both fragments before the rounded bitmaps can come back.
            listOf(bar, widget).forEach { it.parentFragmentManager.beginTransaction().remove(it).commitNow() }
            // 30 rounds of a 10 ms sleep plus an idle give the IO work about 300 ms to finish and
            // post its result to the removed views.
            repeat(30) { Thread.sleep(10); idle() }
        }
        // Any exception thrown meanwhile on IO or main would appear here; none is expected.
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun untitledTrackWithoutArtworkOrLength() {
        val activity = startLauncher()
        val session = play()
        AutoManager.requestInstance().openAppId(10)
        idle(500)
        val card = activity.find<StyleMediaWidget>()!!
        waitFor("artwork") { card.icon().isRoundedRed() }

        // the player moves on to a track with no title, no artwork and no length
        shadowOf(session).executeOnMetadataChanged(metadata("", null, 0))
        idle()
        // An empty title shows the title_unknown string, and a 0 length hides the progress bar.
        assertEquals(app.getString(R.string.title_unknown), card.text(R.id.media_title))
        assertFalse(card.shown(R.id.media_progress))
        val size = app.resources.getDimension(R.dimen.style_media_widget_icon_size)
        // The fallback is built the same way as the card's: music_icon_00 filleted to the card's
        // icon size and corner radius, so sameAs can compare it pixel for pixel.
        val fallback = BitmapUtils.filletBitmap(BitmapUtils.drawable2Bitmap(app.getDrawable(R.drawable.music_icon_00)),
            size, size, app.resources.getDimension(R.dimen.auto_style_host_card_radius))
        waitFor("music_icon_00 on the card") { card.icon()?.sameAs(fallback) == true }

        showPage(activity.find<StyleContainer1600x720>()!!, 1)
        val negative = activity.find<NegativeMedia>()!!
        // The negative card hides the bar, the play time and the length.
        assertFalse(negative.shown(R.id.media_progress))
        assertFalse(negative.shown(R.id.media_play_time))
        assertFalse(negative.shown(R.id.media_play_remine))
        waitFor("music_icon_00 on the negative card") { negative.icon()?.sameAs(fallback) == true }
    }
}
