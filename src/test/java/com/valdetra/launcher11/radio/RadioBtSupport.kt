package com.valdetra.launcher11.radio

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.startWithCard
import com.valdetra.launcher11.idle
import org.junit.Assert.assertTrue

/** Runs [block] on a launcher started with the media card shown. */
fun withLauncher(block: (MainActivity) -> Unit) = block(startWithCard())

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
