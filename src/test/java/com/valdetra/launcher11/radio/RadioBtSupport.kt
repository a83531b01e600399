package com.valdetra.launcher11.radio

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.style.media.MediaExpand
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/**
 * Starts MainActivity, runs [block] and destroys the activity. Activities that earlier tests left
 * running still observe StyleModel and could take the app's fragment singletons (MediaExpand.me,
 * RadioControlBar.me): their observers are dropped and the singletons taken out of them first.
 */
fun withLauncher(block: (MainActivity) -> Unit) = Robolectric.buildActivity(MainActivity::class.java).use {
    dropOwnedObservers(StyleModel.pipWindowShowing)
    StyleModel.pipWindowShowing.value = false
    for (f in listOf(MediaExpand.me, RadioControlBar.me)) {
        if (f.isAdded) f.parentFragmentManager.beginTransaction().remove(f).commitNowAllowingStateLoss()
    }
    rebindModels(MediaExpand.me, RadioControlBar.me)
    it.setup()
    idle(500)
    block(it.get())
}

/** Removes the lifecycle-bound observers of [data] (those of activities no test will close). */
fun dropOwnedObservers(data: LiveData<*>) {
    val map = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data) as Iterable<*>
    val owners = map.mapNotNull { e ->
        val wrapper = (e as Map.Entry<*, *>).value!!
        wrapper.javaClass.declaredFields.firstOrNull { it.name == "mOwner" }?.apply { isAccessible = true }?.get(wrapper) as LifecycleOwner?
    }
    owners.forEach { data.removeObservers(it) }
}

/**
 * The singletons outlive a test's Application: their lazily cached platform models (and those of
 * the fragments they hold) are bound again to this test's models.
 */
fun rebindModels(vararg roots: Any, seen: MutableSet<Any> = HashSet()) {
    for (root in roots) {
        if (!seen.add(root)) continue
        var c: Class<*>? = root.javaClass
        while (c != null && c.name.startsWith("com.valdetra.launcher11")) {
            for (f in c.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
                f.isAccessible = true
                val v = f.get(root)
                val model = (v as? Lazy<*>)?.takeIf { it.isInitialized() }?.value as? ViewModel
                if (model != null) f.set(root, lazyOf(LauncherApplication.me.getViewModelProvider()[model.javaClass]))
                else if (v is Fragment) rebindModels(v, seen = seen)
            }
            c = c.superclass
        }
    }
}

/** Lets the main looper run until [cond] holds (lookups run on Dispatchers.IO and answer on the main looper). */
fun await(cond: () -> Boolean) {
    repeat(200) { idle(20); if (cond()) return; Thread.sleep(5) }
    assertTrue("condition not met", cond())
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.bitmapSize(id: Int) = (findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap?.let { "${it.width}x${it.height}" }

fun View.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }

/** The titles of the list's rows, the selected one marked with "*". */
fun RecyclerView.rows(): List<String> = (0 until childCount).map { i ->
    getChildAt(i).let { (if (it.isSelected) "*" else "") + it.text(R.id.music_item_title) }
}

fun View.texts(vararg ids: Int) = ids.map { text(it) }
