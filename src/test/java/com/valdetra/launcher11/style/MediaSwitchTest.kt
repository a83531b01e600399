/*
 * Robolectric tests of how the audio source, held as `appId` in the main model, decides which
 * media card fills the R.id.media_widget slot on the home and negative screens. They also cover
 * MediaExpand and the pip window. setUp registers the media and radio content providers, resets
 * the pip flags and clears the recorded platform calls. Card swaps trail the appId change, so each
 * test idles for set times before it checks the card.
 */
package com.valdetra.launcher11.style

import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.allFragments
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.startLauncher
import com.valdetra.launcher11.style.media.MediaExpand
import com.valdetra.launcher11.style.media.StyleBtMusicWidget
import com.valdetra.launcher11.style.media.StyleMediaWidget
import com.valdetra.launcher11.style.media.StyleMusicWidget
import com.valdetra.launcher11.style.media.StyleRadioWidget
import com.valdetra.launcher11.style.media.content.MusicContent
import com.valdetra.launcher11.style.media.content.RadioContent
import com.valdetra.launcher11.style.negative.NegativeBtMusic
import com.valdetra.launcher11.style.negative.NegativeMedia
import com.valdetra.launcher11.style.negative.NegativeMusic
import com.valdetra.launcher11.style.negative.NegativeOnline
import com.valdetra.launcher11.style.negative.NegativeRadio
import com.valdetra.manger.AutoManager
import com.valdetra.media.provider.MediaProvider
import com.valdetra.radio.provider.RadioProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.valdetra.launcher11.click

/** Choosing the audio source, the media cards, MediaExpand and the pip window. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class MediaSwitchTest {
    private val am get() = AutoManager.requestInstance()
    /**
     * Read fresh on each access, so it always shows the current appId.
     */
    private val appId get() = am.mainModel().appId.value

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaProvider.AUTHORITY)
        Robolectric.setupContentProvider(RadioProvider::class.java, RadioProvider.AUTHORITY)
        StyleModel.pipWindowShowing.value = true
        StyleModel.pipOverlayShowing.value = false
        am.sent.clear()
    }

    private fun MainActivity.main() = find<StyleMain>()!!
    private fun MainActivity.card(): Fragment? =
        main().childFragmentManager.fragments.lastOrNull { it.id == R.id.media_widget && !it.isHidden }
    private fun MainActivity.checked() =
        resources.getResourceEntryName(main().requireView().findViewById<RadioGroup>(R.id.main_tab_layout).checkedRadioButtonId)

    @Test
    fun mainTabsOpenTheSourceAndShowItsCard() {
        val a = startLauncher()
        assertTrue(a.card() is StyleMusicWidget)
        // The tab click sets appId to 1 at once, while the card is still music at 50 ms.
        a.main().requireView().click(R.id.main_style_media_radio)
        assertEquals(1, appId)
        idle(50)
        assertTrue(a.card() is StyleMusicWidget) // the card follows 100 ms after the change
        // At 150 ms in all, the radio card has replaced the music card.
        idle(100)
        assertTrue(a.card() is StyleRadioWidget)
        // A source change made outside the tabs also moves the checked tab, here to btav for appId
        // 3.
        am.openAppId(3)
        idle(200)
        assertTrue(a.card() is StyleBtMusicWidget)
        assertEquals("main_style_media_btav", a.checked())
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-land-mdpi")
    fun hidingThePipExpandsTheCardAndShowingItClosesMediaExpand() {
        val a = startLauncher()
        val main = a.main().requireView()
        val task = a.find<StyleEmbeddedWindow>()!!.embeddedTaskView!!
        // Expanding the card hides the pip window and the date, and makes the task view invisible.
        // The slot then holds MediaExpand with music content.
        a.find<StyleMusicWidget>()!!.requireView().click(R.id.media_expand)
        idle(1000)
        assertFalse(StyleModel.pipWindowShowing.value!!)
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_main_date).visibility)
        assertEquals(View.INVISIBLE, task.visibility)
        val expand = a.card() as MediaExpand
        assertNotNull(a.find<MusicContent>())
        assertEquals(View.VISIBLE, expand.requireView().findViewById<View>(R.id.style_media_fm).visibility)

        // Choosing radio inside MediaExpand sets appId 1 and swaps in the radio content.
        expand.requireView().click(R.id.style_media_radio)
        idle(500)
        assertEquals(1, appId)
        assertNotNull(a.find<RadioContent>())
        expand.requireView().click(R.id.style_media_eq)
        // setUp cleared `sent`, so the EQ button's single command is the only entry.
        assertEquals(listOf("sendCmd(133, 545)"), am.sent)
        // During a call the btav source cannot be chosen, and it is clickable again once the call
        // ends.
        am.bluetoothModel().isCalling().value = true
        assertFalse(expand.requireView().findViewById<View>(R.id.style_media_btav).isClickable)
        am.bluetoothModel().isCalling().value = false
        assertTrue(expand.requireView().findViewById<View>(R.id.style_media_btav).isClickable)

        // Showing the pip again restores the date, the card width from the dimension resource and
        // the task view. It puts back the radio card for appId 1 and removes MediaExpand.
        main.click(R.id.iv_show_pip)
        idle(1000)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_main_date).visibility)
        assertEquals(a.resources.getDimension(R.dimen.auto_style_host_widget_width).toInt(),
            main.findViewById<View>(R.id.media_card).layoutParams.width)
        assertEquals(View.VISIBLE, task.visibility)
        assertTrue(a.card() is StyleRadioWidget)
        assertNull(a.find<MediaExpand>())
    }

    @Test
    fun negativeScreenShowsTheCardOfTheAppId() {
        val a = startLauncher()
        a.supportFragmentManager.findFragmentById(R.id.root_fragment)!!.requireView()
            .findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
        idle(1000)
        assertNotNull(a.find<NegativeMusic>())
        am.openAppId(7)
        idle(400)
        // For appId 7 the online card has not appeared by 400 ms but has appeared by 600 ms.
        assertNotNull(a.find<NegativeMusic>())
        idle(200)
        assertNotNull(a.find<NegativeOnline>())
        for ((id, card) in listOf(3 to NegativeBtMusic::class, 1 to NegativeRadio::class,
            10 to NegativeMedia::class, 99 to NegativeMusic::class)) {
            am.openAppId(id)
            idle(600)
            // single() requires exactly one visible fragment in the media slot. Unknown appId 99
            // falls back to the music card.
            assertTrue(card.isInstance(a.supportFragmentManager.allFragments().single { it.id == R.id.media_widget && it.isVisible }))
        }
    }

    @Test
    fun callKeepsTheCardAppId10ShowsThePipAndUnknownFallsBackToMusic() {
        StyleModel.pipWindowShowing.value = false
        val a = startLauncher()
        idle(1000)
        am.bluetoothModel().isCalling().value = true
        // During a call, appId 1 checks the radio tab but the music card stays.
        am.openAppId(1)
        idle(500)
        assertEquals("main_style_media_radio", a.checked())
        assertTrue(a.card() is StyleMusicWidget)
        am.bluetoothModel().isCalling().value = false
        // appId 10 makes the pip window show again and picks StyleMediaWidget.
        am.openAppId(10)
        idle(1000)
        assertTrue(StyleModel.pipWindowShowing.value!!)
        assertTrue(a.card() is StyleMediaWidget)
        // An unknown appId gives both the music card and the music tab.
        am.openAppId(42)
        idle(500)
        assertTrue(a.card() is StyleMusicWidget)
        assertEquals("main_style_media_music", a.checked())
    }

    @Test
    fun mediaWidgetModesAndTheHomePipButton() {
        val a = startLauncher()
        am.openAppId(10)
        idle(500)
        val widget = a.find<StyleMediaWidget>()!!.requireView()
        val modes = widget.findViewById<View>(R.id.style_modes_list)
        // The expand button toggles the modes list between VISIBLE and GONE.
        widget.click(R.id.media_expand)
        assertEquals(View.VISIBLE, modes.visibility)
        widget.click(R.id.media_expand)
        assertEquals(View.GONE, modes.visibility)
        // Choosing the radio mode sets appId 1 and requests audio focus with AUDIOFOCUS_GAIN.
        widget.click(R.id.style_media_mode_radio)
        assertEquals(1, appId)
        val audio = a.getSystemService(AudioManager::class.java)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).lastAudioFocusRequest.durationHint)
        idle(500)
        assertTrue(a.card() is StyleRadioWidget)

        val button = a.find<StyleHome>()!!.requireView().findViewById<ImageView>(R.id.pip_apps_button)
        // The entry name of the resource the button's current drawable was created from.
        fun icon() = a.resources.getResourceEntryName(shadowOf(button.drawable).createdFromResId)
        // With the pip hidden, the button is GONE and shows the pip-media icon. A click on it
        // still shows the pip.
        StyleModel.pipWindowShowing.value = false
        idle(1000)
        assertEquals(View.GONE, button.visibility)
        assertEquals("icon_style_pip_media", icon())
        button.performClick()
        idle()
        assertTrue(StyleModel.pipWindowShowing.value!!)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("icon_style_pip_apps", icon())
        // Once the pip shows, each click toggles the overlay, and the icon switches between the
        // expanded and plain pip-apps icons.
        button.performClick()
        idle()
        assertTrue(StyleModel.pipOverlayShowing.value!!)
        assertEquals("icon_style_pip_apps_expanded", icon())
        button.performClick()
        idle()
        assertFalse(StyleModel.pipOverlayShowing.value!!)
        assertEquals("icon_style_pip_apps", icon())
    }
}
