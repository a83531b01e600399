/*
 * Shows a vertical list of up to four rows (bluetooth, carlink, dual camera, 360 camera), each
 * launching its app on tap and carrying a live status line. When the installed-app list changes,
 * onChanged keeps only the rows whose package is installed, diffs them into funcItemAdapter,
 * records the bluetooth and carlink row positions and then calls fixRunner. fixRunner detaches
 * every status observer and reattaches only those for rows still shown, bound to the view
 * lifecycle. Each observer writes msg or msgSpan into its row's Func and asks the adapter to
 * redraw only that row, so the row list and index fields must be current before fixRunner runs.
 */
package com.valdetra.launcher11.style

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.LauncherModel
import com.valdetra.launcher11.R
import com.valdetra.launcher11.apps.AppMetaData
import com.valdetra.launcher11.apps.LauncherUtils
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.Utils

import java.util.function.Consumer

import qin.skin.SkinCore

import syu.base.BaseFragment
import syu.recyclerview.layoutmanager.JLinearLayoutManager

/**
 * Inflates auto_style_host_device and listens to LauncherModel for app-list changes while its view
 * exists.
 */
class StyleExtra : BaseFragment(R.layout.auto_style_host_device),
    LauncherModel.OnAppsChangedListener {

    /**
     * Stays null if the layout has no recent_msg view; the adapter and divider steps are then
     * skipped.
     */
    var recentMsgView: RecyclerView? = null

    /**
     * The view models below come from the application's viewModelProvider on first use, not from
     * this fragment's own scope.
     */
    val mainModel by lazy {
        LauncherApplication.me.viewModelProvider[MainModel::class.java]
    }

    val bluetoothModel by lazy {
        LauncherApplication.me.viewModelProvider[BluetoothModel::class.java]
    }

    val appModel by lazy {
        LauncherApplication.me.viewModelProvider[AppViewModel::class.java]
    }

    val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Lazy because it needs requireContext(); its first use is in onViewCreated, after the
     * fragment is attached.
     */
    val funcItemAdapter by lazy {
        FuncItemAdapter(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recentMsgView = view.findViewById<RecyclerView>(R.id.recent_msg)?.apply {
        layoutManager = JLinearLayoutManager(requireContext())
    }
        recentMsgView?.adapter = funcItemAdapter
        recentMsgView?.let {
            val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            // The divider is looked up by name in the current skin; if the skin has none,
            // DividerItemDecoration keeps its default drawable.
            val drawable = mSkinCore.skinDelegate.getDrawable("style_device_line", "drawable")
            if (drawable != null) {
                divider.setDrawable(drawable)
            }
            it.addItemDecoration(divider)
        }

        // Status observers are attached only when onChanged runs fixRunner, so no row status
        // updates before the model first calls back.
        LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
    }

    override fun onDestroyView() {
        // This pairs with the registration in onViewCreated, so the model stops calling back into
        // this fragment once its view is gone.
        LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        super.onDestroyView()
    }


    /**
     * Always starts from the full mFuncs list, so a row removed earlier comes back once its
     * package is installed again, and rows keep their fixed order. Example: if only the bt and
     * fourcamera2 packages are installed, temp becomes [bt, fourcamera2], bluetoothIndex is 0,
     * carlinkIndex is -1 and the 360 row sits at position 1.
     */
    override fun onChanged(apps: MutableList<AppMetaData>) {
        val temp = ArrayList<Func>(mFuncs)
        mFuncs.forEach { func ->
            val find = apps.filter {
                it.componentName.packageName == func.pkg
            }
            if (find.size <= 0) {
                temp.remove(func)
            }
        }
        // The diff runs from the adapter's current list to the filtered one, with move detection
        // on.
        val callback = FuncDiffAdapter(funcItemAdapter.mFuncs, temp)
        val res = DiffUtil.calculateDiff(callback, true)
        res.dispatchUpdatesTo(funcItemAdapter)
        // fixRunner runs after this assignment, so observers are rebound against the new row list.
        funcItemAdapter.mFuncs = ArrayList(temp)
        // indexOfFirst gives -1 when the package is absent.
        bluetoothIndex = temp.indexOfFirst { it.pkg == "com.valdetra.bt" }
        carlinkIndex = temp.indexOfFirst { it.pkg == "com.valdetra.carlink" }
        fixRunner.run()
    }

    /**
     * Row positions of the bluetooth and carlink entries in the shown list, set by onChanged (-1
     * while that app is not installed; its observers are then not registered).
     */
    var bluetoothIndex = 0
        private set
    /**
     * These defaults match the row order of the full list before the first onChanged.
     */
    var carlinkIndex = 1

    // Drops all state observers, then observes again only for the funcs currently shown
    private val fixRunner = object : Runnable {
        // Clearing first keeps observers from piling up across repeated onChanged calls and drops
        // those whose rows have gone. removeObservers(viewLifecycleOwner) removes every observer
        // bound to that owner, including the ones multiDeviceObserver attached to mDevices and
        // connectedDevName.
        override fun run() {
            bluetoothModel.isMultiDevice.removeObservers(viewLifecycleOwner)
            bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
            bluetoothModel.connectedDevName.removeObserver(connectedDevNameObserver)
            mainModel.mobileLink.removeObserver(mobileLinkObserver)
            appModel.isDvrActive.removeObserver(dvrObserver)
            appModel.is360Active.removeObserver(c360Observer)
            // Loops over a copy of the adapter's rows; only the bluetooth observer chain, carlink,
            // dual camera and 360 packages attach anything.
            val temp = ArrayList<Func>(funcItemAdapter.mFuncs as Collection<Func>)
            for (i: Int in 0 until temp.size) {
                val func = temp[i]
                when (func.pkg) {
                    "com.valdetra.bt" -> {
                        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner, multiDeviceObserver)
                    }

                    "com.valdetra.carlink" -> {
                        mainModel.mobileLink.observe(viewLifecycleOwner, mobileLinkObserver)
                    }

                    "com.valdetra.doublecamera" -> {
                        appModel.isDvrActive.observe(viewLifecycleOwner, dvrObserver)
                    }

                    "com.valdetra.fourcamera2" -> {
                        appModel.is360Active.observe(viewLifecycleOwner, c360Observer)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * The fixed master list in display order; the adapter only ever receives filtered copies of
     * it. Each Consumer launches the row's own package.
     */
    private val mFuncs: List<Func> by lazy {
        mutableListOf(
            Func("com.valdetra.bt", null, "icon_style_bt", R.drawable.icon_style_bt, Consumer {
                LauncherUtils.launchApp(requireContext(), "com.valdetra.bt")
            }),
            Func("com.valdetra.carlink", null, "icon_style_carlink", R.drawable.icon_style_carlink, Consumer {
                LauncherUtils.launchApp(requireContext(), "com.valdetra.carlink")
            }),
            Func("com.valdetra.doublecamera", null, "icon_style_double_record", R.drawable.icon_style_double_record, Consumer {
                LauncherUtils.launchApp(requireContext(), "com.valdetra.doublecamera")
            }),
            Func("com.valdetra.fourcamera2", null, "style_host_360", R.drawable.style_host_360, Consumer {
                LauncherUtils.launchApp(requireContext(), "com.valdetra.fourcamera2")
            })
        )
    }

    /**
     * Keeps exactly one bluetooth source active: the device list when several devices are
     * supported, otherwise the single connected name.
     */
    private val multiDeviceObserver = object : Observer<Boolean> {

        override fun onChanged(multi: Boolean) {
            if (multi) {
                bluetoothModel.connectedDevName.removeObservers(viewLifecycleOwner)
                bluetoothModel.mDevices.observe(viewLifecycleOwner, bluetoothDevicesObserver)
            } else {
                bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
                bluetoothModel.connectedDevName.observe(viewLifecycleOwner, connectedDevNameObserver)
            }
        }

    }
    private val bluetoothDevicesObserver = object : Observer<List<SlaveDevice>> {
        // Plain text of the last rendered message, used to skip redraws when nothing changed.
        var lastName: String? = null
        override fun onChanged(list: List<SlaveDevice>) {
            Log.e("Bt", " list size: ${list.size}")
            if ((funcItemAdapter.mFuncs?.size ?: 0) > bluetoothIndex) {
                val builder = SpannableStringBuilder()
                // Keeps devices with hfpState above 1 and a name, ordered by their index string
                // read as a base-10 number.
                val n = list.filter {
                    it.hfpState > 1 && it.name.isNullOrEmpty().not()
                }.sortedWith(compareBy { it.index.toInt(10) })
                // Two or more lines shrink the text to three quarters; a 32 px dimension becomes
                // 24 px.
                var fontSize = resources.getDimensionPixelSize(R.dimen.style_host_widget_msg_textsize)
                if (n.size >= 2) {
                    fontSize = fontSize * 3 / 4
                }
                n.forEach {
                    val name = it.name
                    if (name.isNullOrEmpty().not()) {
                        if (builder.isNotEmpty()) {
                            builder.append("\n")
                        }
                        val start = builder.length
                        // Shown number is index plus one. Example: devices with index "1" named A
                        // and "0" named B give "1 B" and "2 A" on two lines, numbers in green,
                        // names in text_color_02.
                        builder.append("${it.index.toInt(10) + 1} ")
                        builder.setSpan(
                            AbsoluteSizeSpan(fontSize),
                            start,
                            builder.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        builder.setSpan(
                            ForegroundColorSpan(Color.GREEN),
                            start,
                            builder.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        val start2 = builder.length
                        builder.append(it.name)
                        builder.setSpan(
                            ForegroundColorSpan(resources.getColor(R.color.text_color_02, null)),
                            start2,
                            builder.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        builder.setSpan(
                            AbsoluteSizeSpan(fontSize),
                            start2,
                            builder.length,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                    }
                }
                Log.e("Bt", " list size: ${list.size} $builder")
                // No qualifying device leaves the builder empty, so the row shows the disconnected
                // text.
                if (builder.isEmpty()) {
                    builder.append(getString(R.string.device_disconnected))
                }
                val thisName = builder.toString()
                // Compares plain text only, so a change limited to spans such as font size is not
                // redrawn.
                if (lastName != thisName) {
                    funcItemAdapter.mFuncs?.get(bluetoothIndex)?.msgSpan = builder
                    funcItemAdapter.notifyItemChanged(bluetoothIndex)
                    lastName = thisName
                }
            }
        }

    }
    private val connectedDevNameObserver = object : Observer<String> {
        override fun onChanged(newName: String?) {
            // Guards against a row list shorter than bluetoothIndex before writing into it.
            if ((funcItemAdapter.mFuncs?.size ?: 0) > bluetoothIndex) {
                funcItemAdapter.mFuncs?.get(bluetoothIndex)?.msg =
                    if (newName.isNullOrEmpty()) getString(R.string.device_disconnected) else newName
                funcItemAdapter.notifyItemChanged(bluetoothIndex)
            }
        }
    }

    private val mobileLinkObserver = object : Observer<Int> {
        // Holds the last state applied; takeIf below skips nulls and repeats, so only real changes
        // rewrite the row.
        var state = Utils.make16Int(-1, 3)

        override fun onChanged(t: Int?) {
            t?.takeIf { state != it }?.let {
                state = it
                if ((funcItemAdapter.mFuncs?.size ?: 0) > carlinkIndex) {
                    funcItemAdapter.mFuncs?.get(carlinkIndex)?.msg =
                        if (Utils.byteIndex(state, 0) == 5) getString(R.string.device_connected) else getString(
                            R.string.device_disconnected
                        )
                    funcItemAdapter.notifyItemChanged(carlinkIndex)
                }
            }
        }

    }
    private val dvrObserver = object : Observer<Boolean> {


        // No index field is kept for this row, so it is found by scanning for the dual camera
        // package; null or false shows disconnected.
        override fun onChanged(t: Boolean?) {
            val temp = ArrayList<Func>(funcItemAdapter.mFuncs as Collection<Func>)
            for (i: Int in 0 until temp.size) {
                val func = temp[i]
                if (func.pkg == "com.valdetra.doublecamera") {
                    funcItemAdapter.mFuncs?.get(i)?.msg =
                        if (t == true) getString(R.string.device_connected) else getString(R.string.device_disconnected)
                    funcItemAdapter.notifyItemChanged(i)
                }
            }
        }

    }

    private val c360Observer = object : Observer<Boolean> {

        // Same scan as dvrObserver, for the 360 camera row and is360Active.
        override fun onChanged(t: Boolean?) {
            val temp = ArrayList<Func>(funcItemAdapter.mFuncs as Collection<Func>)
            for (i: Int in 0 until temp.size) {
                val func = temp[i]
                if (func.pkg == "com.valdetra.fourcamera2") {
                    funcItemAdapter.mFuncs?.get(i)?.msg =
                        if (t == true) getString(R.string.device_connected) else getString(R.string.device_disconnected)
                    funcItemAdapter.notifyItemChanged(i)
                }
            }
        }

    }
}
