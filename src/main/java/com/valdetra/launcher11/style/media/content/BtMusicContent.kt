/*
 * Shows Bluetooth audio playback (title, artist, elapsed and total time, connection state, device
 * name and battery) and sends previous, play-pause and next clicks as media key codes through
 * AutoManager. All displayed state comes from LiveData on a BluetoothModel, observed with the view
 * lifecycle owner so every observer ends with the view. The isMultiDevice observer decides which
 * sources feed the device name and battery. Apart from that, the fragment registers with MusicRes
 * while resumed or shown, and receives icon bitmaps through onUpdate.
 */
package com.valdetra.launcher11.style.media.content

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.StyleFragment
import com.valdetra.launcher11.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel

/**
 * Implements UpdateIcon so that MusicRes can push bitmaps into onUpdate while this fragment is
 * registered.
 */
class BtMusicContent: StyleFragment(R.layout.auto_style_btav_content), LauncherApplication.UpdateIcon {

    var playView: ImageView? = null

    var titleView: TextView? = null
    var artistView: TextView? = null
    private var playTimeView: TextView? = null
    private var msgTitleView: TextView? = null
    private var msgArtistView: TextView? = null
    private var mConnection: TextView? = null

    internal var mDeviceName:TextView? = null
    private var mSeekBar: ProgressBar? = null

    /**
     * Resolved lazily on first use in onViewCreated, from the application's provider rather than
     * one scoped to this fragment, so its values do not depend on this fragment's lifetime.
     */
    internal val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java)
    }
    var mIcon: ImageView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.style_btav_play_pause)
        titleView = view.findViewById(R.id.style_btav_title)
        artistView = view.findViewById(R.id.style_btav_artist)
        playTimeView = view.findViewById(R.id.style_btav_playtime)
        msgTitleView = view.findViewById(R.id.style_btav_msg_title)
        msgArtistView = view.findViewById(R.id.style_btav_msg_artist)
        mConnection = view.findViewById(R.id.style_btav_conection)
        mDeviceName = view.findViewById(R.id.style_btav_device)
        mSeekBar = view.findViewById(R.id.style_btav_seekbar)
        mIcon = view.findViewById(R.id.style_btav_icon)
        // The bar only displays progress; the user cannot drag it to seek.
        mSeekBar?.isEnabled = false
        mIcon?.setOnClickListener {
            // The action together with setPackage limits resolution to that one package;
            // startActivity throws if nothing there handles the action.
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        view.findViewById<View>(R.id.style_btav_device_manager)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendOnClick(514)
        }

        // The three transport buttons pass the same first two arguments and differ only in the
        // Android media key code.
        view.findViewById<View>(R.id.style_btav_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        view.findViewById<View>(R.id.style_btav_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, KeyEvent.KEYCODE_MEDIA_NEXT)
        }
        // The max uses the same units as playTime, which the formatter below divides by 1000, so
        // both are milliseconds; a total of zero or less also resets the time text.
        bluetoothModel.totalTime.observe(viewLifecycleOwner) {
            mSeekBar?.max = it
            if (it <= 0) {
                playTimeView?.text = "00:00/00:00"
            }
        }

        bluetoothModel.playTime.observe(viewLifecycleOwner) {
            Log.e("Qin","------playTime "+it)
            val totalTime = bluetoothModel.totalTime.value ?: 0
            // A position past the total is ignored, so with no total (read as 0) any positive
            // position is dropped and the text stays at 00:00. Example: total 215000 and position
            // 83000 give totalSec 215 and posSec 83, which format as "01:23/03:35".
            if (totalTime >= it) {
                mSeekBar?.progress = it
                val totalSec = totalTime / 1000
                val posSec = it / 1000
                val text = String.format(
                    "%02d:%02d/%02d:%02d",
                    posSec / 60,
                    posSec % 60,
                    totalSec / 60,
                    totalSec % 60
                )
                playTimeView?.text = text
            }
        }

        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) { connected ->
            Log.e("Bt","111 ======>>>BtMusicContent  isA2dpConnected: $connected")
            val id = if (connected) R.string.device_connected else R.string.device_disconnected
            mConnection?.text = getString(id)
            // This visibility is applied to the message and battery layouts below, whether or not
            // there are several devices.
            val isVisible = if (connected) View.VISIBLE else View.GONE
            // In multi-device mode the name and battery follow the first device that passes
            // checkA2dp; if there is none, the name is cleared and hidden and the battery is left
            // as it was.
            if (bluetoothModel.isMultiDevice.value ?: false) {
                val current = try {
                    // first() throws when no device reports A2DP, and the catch turns that into
                    // null; a null list also gives null.
                    bluetoothModel.mDevices.value?.first {
                        it.checkA2dp()
                    }
                } catch (e: Exception) {
                    null
                }
                Log.e("Bt","111 ======>>>BtMusicContent  current: $current ${current?.name}")
                mDeviceName?.text = current?.name ?: ""
                mDeviceName?.visibility = if (current?.checkA2dp()?:false) View.VISIBLE else View.GONE
                current?.let {
                    val batteryProgress = requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar
                    batteryProgress?.progress = it.battery
                }
            }
            // 更新媒体信息区域
            requireView().findViewById<View>(R.id.style_btav_msg_layout)?.visibility = isVisible
            requireView().findViewById<View>(R.id.style_btav_battery_layout)?.visibility = isVisible
            // When disconnected the layout gets right padding from the mid-space dimension, and
            // when connected the padding goes back to 0.
            val disconnectPaddingRight = if (connected) {
                0
            } else {
                val space = resources.getDimension(R.dimen.auto_style_host_space_mid).toInt()
                space
            }
            requireView().findViewById<View>(R.id.style_btav_disconnect_layout)?.setPadding(
                0,
                0,
                disconnectPaddingRight,
                0
            )
        }

        bluetoothModel.title.observe(viewLifecycleOwner) {
            // A null or empty title falls back to a default string, and both title views show the
            // same text.
            val title = if (it.isNullOrEmpty()) {
                getString(R.string.mode_btav_title)
            } else {
                it
            }
            titleView?.text = title
            msgTitleView?.text = title
        }

        bluetoothModel.artist.observe(viewLifecycleOwner){
            var artist = it
            if (it.isNullOrEmpty()) {
                //判断标题是否有值
                artist = if (bluetoothModel.title.value.isNullOrEmpty()) {
                    ""
                } else {
                    getString(R.string.artist_unknown)
                }
            }
            artistView?.text = artist
            msgArtistView?.text = artist
        }

        // With several devices, the name and battery come from the device list; otherwise they
        // come from connectedDevName and phoneBattery. The other mode's observers are dropped
        // first, so only the current mode feeds them.
        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner) {
            bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
            bluetoothModel.connectedDevName.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneBattery.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneSignal.removeObservers(viewLifecycleOwner)
            if (it) {
                bluetoothModel.mDevices.observe(viewLifecycleOwner) {
                    Log.e(
                        "Bt",
                        "2222 ======>>>update SlaveDevice mDevices ${
                            it.toTypedArray().contentToString()
                        }"
                    )
                    // Uses the same first-A2DP rule as the connection observer, but when no device
                    // matches, the name and battery keep their previous values instead of being
                    // cleared.
                    val current = try {
                        it.first {
                            it.checkA2dp()
                        }
                    } catch (e: Exception) {
                        null
                    }

                    current?.let {curr ->
                        mDeviceName?.text = curr.name ?: ""
                        mDeviceName?.visibility = if (curr.checkA2dp()) View.VISIBLE else View.GONE
                        val batteryProgress = requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar
                        batteryProgress?.progress = curr.battery
                    }
                }
            } else {
                bluetoothModel.connectedDevName.observe(viewLifecycleOwner) {
                    // The connecting flag is read only when the name changes and is not observed,
                    // so a change to it alone does not refresh the name; the name is hidden unless
                    // the flag is set and the name is non-empty.
                    val connecting = bluetoothModel.isAd2dpConnecting
                    val shownName = if (connecting && !it.isNullOrEmpty()) it else ""
                    mDeviceName?.text = shownName
                    mDeviceName?.visibility = if (shownName.isEmpty()) View.GONE else View.VISIBLE
                }
                bluetoothModel.phoneBattery.observe(viewLifecycleOwner) { battery ->
                    try {
                        // Parsed in base 10; a null or non-numeric value throws, the catch
                        // swallows it, and the battery bar keeps its last value.
                        val value = Integer.parseInt(battery, 10)
                        Log.e("Qin", "------phoneBattery " + value)
                        val batteryProgress =
                            requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar
                        batteryProgress?.progress = value
                    } catch (e: Exception) {
                    }
                }
                bluetoothModel.phoneSignal.observe(viewLifecycleOwner) {
                }
            }
        }
    }

    /**
     * Show and hide transactions do not call onPause or onResume, so the icon handler registration
     * follows the hidden flag here as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    /**
     * Registers before super.onResume so that icon updates are wanted for the whole time the
     * fragment is resumed; onPause removes the handler again.
     */
    override fun onResume() {
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    override fun onUpdate(icon: Bitmap) {
        // mIcon is null until onViewCreated runs, so a bitmap that arrives before then is dropped.
        mIcon?.setImageBitmap(icon)
    }
}
