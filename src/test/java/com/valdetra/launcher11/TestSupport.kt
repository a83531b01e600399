package com.valdetra.launcher11

import android.os.Looper
import com.valdetra.launcher11.style.media.MediaExpand
import com.valdetra.launcher11.style.media.content.BtMusicContent
import com.valdetra.launcher11.style.media.content.MusicContent
import com.valdetra.launcher11.style.media.content.OnlineContent
import com.valdetra.launcher11.style.media.content.RadioContent
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

private var lastLauncher: ActivityController<MainActivity>? = null

/**
 * Starts MainActivity (at the width of the test's qualifiers) and lets the main looper run. The one started before
 * is destroyed first, so its fragments stop observing app-wide state (StyleModel) and release shared fragments.
 */
fun startLauncher(): MainActivity {
    lastLauncher?.let { runCatching { it.pause().stop().destroy() } }
    resetMediaExpand()
    lastLauncher = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = lastLauncher!!.get()
    idle(500)
    return activity
}

/**
 * MediaExpand.me outlives each test's application: it is taken off the old activity and given this test's models
 * (lazily taken) and new contents.
 */
private fun resetMediaExpand() {
    val me = MediaExpand.me
    if (me.isAdded) me.parentFragmentManager.beginTransaction().remove(me).commitNowAllowingStateLoss()
    mapOf(
        "mainModel\$delegate" to lazy { LauncherApplication.me.getViewModelProvider()[MainModel::class.java] },
        "bluetoothModel\$delegate" to lazy { LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java] },
        "musicContent" to MusicContent(), "radioContent" to RadioContent(),
        "btMusicContent" to BtMusicContent(), "onlineContent" to OnlineContent()
    ).forEach { (name, value) -> MediaExpand::class.java.getDeclaredField(name).apply { isAccessible = true }.set(me, value) }
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Every fragment under the manager, depth first. */
fun FragmentManager.allFragments(): List<Fragment> =
    fragments.flatMap { listOf(it) + it.childFragmentManager.allFragments() }

inline fun <reified T : Fragment> MainActivity.find(): T? =
    supportFragmentManager.allFragments().firstOrNull { it is T && it.isResumed && it.isVisible } as T?
