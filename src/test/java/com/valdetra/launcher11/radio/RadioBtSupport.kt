package com.valdetra.launcher11.radio

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.startWithCard
import org.junit.Assert.assertTrue
import com.valdetra.launcher11.text
import com.valdetra.launcher11.until

/** Runs [block] on a launcher started with the media card shown. */
fun withLauncher(block: (MainActivity) -> Unit) = block(startWithCard())

/** Lets the main looper run until [cond] holds (lookups run on Dispatchers.IO and answer on the main looper). */
fun await(cond: () -> Boolean) = assertTrue("condition not met", until(cond))

fun View.bitmapSize(id: Int) = (findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap?.let { "${it.width}x${it.height}" }

/** The titles of the list's rows, the selected one marked with "*". */
fun RecyclerView.rows(): List<String> = (0 until childCount).map { i ->
    getChildAt(i).let { (if (it.isSelected) "*" else "") + it.text(R.id.music_item_title) }
}

fun View.texts(vararg ids: Int) = ids.map { text(it) }
