/*
 * Shows Bluetooth audio playback in the shared media control bar layout. It hides the app icon,
 * progress bar and play time, and wires the three transport buttons to media key codes sent
 * through AutoManager. Title, artist and cover are mirrored from BluetoothModel. The title depends
 * on both connection state and track title, so each has an observer writing the same text. Each
 * cover change rebuilds both the icon and a blurred background from one bitmap.
 */
package com.valdetra.launcher11.bt

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import syu.base.BaseFragment

class BtAvControlBar : BaseFragment(R.layout.media_ctrl_bar) {
    /**
     * Fetched on first access from the provider that LauncherApplication.me returns.
     */
    internal val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<android.view.View>(R.id.media_app_icon).visibility = android.view.View.GONE
        view.findViewById<android.view.View>(R.id.play_progress_bar).visibility = android.view.View.GONE
        view.findViewById<android.view.View>(R.id.play_time).visibility = android.view.View.GONE
        view.findViewById<ImageView>(R.id.media_icon).setImageResource(R.drawable.btav_icon)
        view.findViewById<android.view.View>(R.id.media_ctrl_prev).setOnClickListener {
            // Each button sends its key code with the same two fixed leading arguments; only the
            // key code differs.
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        view.findViewById<android.view.View>(R.id.media_ctrl_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<android.view.View>(R.id.media_ctrl_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }
        // State 0 shows the disconnection text whatever the title holds; otherwise a null or empty
        // title shows the unknown-title text. For example, state 0 with title "Song" shows the
        // disconnection string.
        bluetoothModel.bluetoothState.observe(viewLifecycleOwner){
            val title = bluetoothModel.title.value
            view.findViewById<TextView>(R.id.media_title).text = if (it == 0) {
                getString(R.string.bluetooth_disconnection)
            }else  if(title.isNullOrEmpty()){
                getString(R.string.title_unknown)
            }else{
                title
            }
        }
        // Repeats the rule above, so a new title also respects a disconnected state.
        bluetoothModel.title.observe(viewLifecycleOwner){
            view.findViewById<TextView>(R.id.media_title).text = if (bluetoothModel.bluetoothState.value == 0) {
                getString(R.string.bluetooth_disconnection)
            }else  if(it.isNullOrEmpty()){
                getString(R.string.title_unknown)
            }else{
                it
            }
        }
        bluetoothModel.artist.observe(viewLifecycleOwner){
            view.findViewById<TextView>(R.id.media_artist).text = if (it.isNullOrEmpty()) {
                getString(R.string.artist_unknown)
            }else{
                it
            }
        }
        bluetoothModel.iconPath.observe(viewLifecycleOwner) {
            // LiveData delivers observer calls on the main thread, so runOnUiThread runs this
            // block at once rather than queueing it.
            requireActivity().runOnUiThread {
                // An empty path, or a file that does not decode, falls back to the bundled
                // Bluetooth icon.
                val bitmap = if (it.isEmpty()) {
                    val drawable = resources.getDrawable(R.drawable.btav_icon, null)
                    BitmapUtils.drawable2Bitmap(drawable)
                } else {
                    BitmapFactory.decodeFile(it) ?: BitmapUtils.drawable2Bitmap(resources.getDrawable(R.drawable.btav_icon, null))
                }
                view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(
                    BitmapUtils.filletBitmap(
                        bitmap,
                        250f,
                        250f,
                        3 * 4f
                    )
                )
                // The cover is encoded to a 5 by 5 component hash and decoded back at the bitmap's
                // own width and height. The result is a blurred copy, used as the fragment's root
                // background.
                val blurhash = BlurHash.encode(bitmap, 5, 5)
                requireActivity().runOnUiThread {
                    requireView().background = BitmapDrawable(
                        BlurHash.decode(
                            blurhash,
                            bitmap.width,
                            bitmap.height,
                            0.5f,
                            true
                        )
                    )
                }
            }
        }
    }
}
