package com.valdetra.launcher11

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import com.valdetra.launcher.media.MediaController
import com.valdetra.launcher11.music.MusicBrowser
import com.valdetra.launcher11.music.MusicControlBar
import com.valdetra.launcher11.radio.RadioBrowser
import com.valdetra.launcher11.radio.RadioControlBar
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.style.media.MediaExpand
import com.valdetra.launcher11.style.media.content.BtMusicContent
import com.valdetra.launcher11.style.media.content.MusicContent
import com.valdetra.launcher11.style.media.content.OnlineContent
import com.valdetra.launcher11.style.media.content.RadioContent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import android.widget.TextView
import android.view.View

private var lastLauncher: ActivityController<MainActivity>? = null

/**
 * Starts MainActivity (at the width of the test's qualifiers) and lets the main looper run. The one started before
 * is destroyed first, so its fragments stop observing app-wide state (StyleModel), and the app's fragment singletons
 * are made ready for this test's application.
 */
fun startLauncher(): MainActivity {
    lastLauncher?.let { runCatching { it.pause().stop().destroy() } }
    resetSingletons()
    lastLauncher = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = lastLauncher!!.get()
    idle(500)
    return activity
}

/** Closes the launcher [startLauncher] started. */
fun closeLauncher() = lastLauncher!!.pause().stop().destroy()

/** Starts the launcher with the pip window hidden, so a wide home page shows the media card at full width. */
fun startWithCard(): MainActivity {
    StyleModel.pipWindowShowing.value = false
    return startLauncher()
}

/**
 * The `me` fragments outlive each test's application: they are taken off the old activity, MediaExpand gets new
 * contents, and the platform models they took lazily are replaced by this test's.
 */
private fun resetSingletons() {
    val kept = listOf(MediaExpand.me, RadioControlBar.me, MusicControlBar.me, MusicBrowser.me, RadioBrowser.me, MediaController.me)
    kept.filter { it.isAdded }.forEach { it.parentFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
    mapOf("musicContent" to MusicContent(), "radioContent" to RadioContent(),
        "btMusicContent" to BtMusicContent(), "onlineContent" to OnlineContent()
    ).forEach { (name, value) -> MediaExpand::class.java.getDeclaredField(name).apply { isAccessible = true }.set(MediaExpand.me, value) }
    kept.forEach { rebindModels(it) }
}

private fun rebindModels(root: Fragment) {
    var c: Class<*>? = root.javaClass
    while (c != null && c.name.startsWith("com.valdetra.launcher")) {
        for (f in c.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
            f.isAccessible = true
            val model = (f.get(root) as? Lazy<*>)?.takeIf { it.isInitialized() }?.value as? ViewModel ?: continue
            f.set(root, lazyOf(LauncherApplication.me.getViewModelProvider()[model.javaClass]))
        }
        c = c.superclass
    }
}

/** Runs the main looper until [done] holds (covers, titles and lists are read on Dispatchers.IO, delivered on it). */
fun until(done: () -> Boolean): Boolean {
    repeat(400) { if (done()) return true; Thread.sleep(5); idle(10) }
    return done()
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Every fragment under the manager, depth first. */
fun FragmentManager.allFragments(): List<Fragment> =
    fragments.flatMap { listOf(it) + it.childFragmentManager.allFragments() }

inline fun <reified T : Fragment> MainActivity.find(): T? =
    supportFragmentManager.allFragments().firstOrNull { it is T && it.isResumed && it.isVisible } as T?

/** Installs a package with a launcher activity and tells the launcher, as the system does. */
fun install(pkg: String, label: String) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Main"
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
        })
    app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
}

/** The app names an app grid (RecentAppItem rows) shows. */
fun RecyclerView.labels() =
    (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.app_name).text.toString() }

/** Runs [block] and returns what was thrown meanwhile where no caller catches it (in a coroutine, on IO or Main). */
fun uncaught(block: () -> Unit): List<Throwable> {
    val errors = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
    try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    return errors
}
