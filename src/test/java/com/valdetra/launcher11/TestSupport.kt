package com.valdetra.launcher11

import android.os.Looper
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
    lastLauncher = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = lastLauncher!!.get()
    idle(500)
    return activity
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Every fragment under the manager, depth first. */
fun FragmentManager.allFragments(): List<Fragment> =
    fragments.flatMap { listOf(it) + it.childFragmentManager.allFragments() }

inline fun <reified T : Fragment> MainActivity.find(): T? =
    supportFragmentManager.allFragments().firstOrNull { it is T && it.isResumed && it.isVisible } as T?
