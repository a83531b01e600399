/*
 * Shows a media controller card whose buttons send previous, play/pause and next key codes through
 * AutoManager and whose contents follow MediaManager's LiveData. Track text, app title and app
 * icon are written into their views on each update. Each new cover is converted, rounded and
 * blurred on the IO dispatcher, then the cover and background are set together on the main thread.
 * All observers follow the view lifecycle.
 */
package com.valdetra.launcher11.media

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher11.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaWidget : Fragment(R.layout.media_controller) {
    companion object {
        val me = MediaWidget()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The three buttons differ only in the key code; the first two arguments are the same for
        // each.
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }

        // Views are looked up on each emission rather than cached, so the callbacks keep only the
        // view passed in here.
        MediaManager.mId3.observe(viewLifecycleOwner) { id3 ->
            view.findViewById<TextView>(R.id.media_title).text = id3.title
            view.findViewById<TextView>(R.id.media_artist).text = id3.artist
        }

        MediaManager.mMediaApp.observe(viewLifecycleOwner) { info ->
            view.findViewById<TextView>(R.id.app_title).text = info.appTitle
            view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(info.appIcon)
        }

        // A null icon leaves the previous cover and background in place. The cover work belongs to
        // this view and is cancelled when the view is destroyed.
        MediaManager.mIcon.observe(viewLifecycleOwner) { icon ->
            icon?.let { drawable ->
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val iconSize = view.resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val iconRadius =
                        view.resources.getDimension(R.dimen.auto_style_host_card_radius)
                    var bitmap: Bitmap
                    bitmap = BitmapUtils.drawable2Bitmap(drawable)
                    // Both target dimensions come from the same icon-size resource, so the cover
                    // is drawn square at that size with the card radius as its corner argument.
                    bitmap = BitmapUtils.filletBitmap(bitmap, iconSize, iconSize, iconRadius)
                    // Blurred background built from the cover via a blurhash round trip
                    val blurhash = BlurHash.encode(bitmap, 5, 5)
                    // A 5x5 component hash keeps only coarse colour gradients, so decoding it at
                    // the drawable's intrinsic size with punch 0.5 gives a soft image in the
                    // cover's colours.
                    val blurhashBitmap = BlurHash.decode(
                        blurhash,
                        drawable.intrinsicWidth, drawable.intrinsicHeight,
                        0.5f, true)
                    // This child coroutine moves the view updates to the main thread and stays in
                    // the view-lifecycle scope, so it is also cancelled with the view.
                    launch(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmap)
                        requireView().setBackgroundDrawable(BitmapDrawable(blurhashBitmap))
                    }
                }
            }
        }
    }
}
