/*
 * Robolectric tests for the home page's shortcut buttons and for the device functions card that
 * lists installed function packages with a connection text for each. Tests install or remove
 * launchable packages through the shadow package manager. They push values into the view models
 * from the application's provider and mark processes as running through the shadow
 * ActivityManager. Then they read the card adapter's `mFuncs`, the started activity, or
 * `AutoManager.requestInstance().sent`, which collects the platform calls the buttons make.
 */
package com.valdetra.launcher11.style

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.find
import com.valdetra.launcher11.idle
import com.valdetra.launcher11.startLauncher
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The component is always "<pkg>.Main", so install and uninstall add and remove the same activity
 * and intent filter.
 */
private fun launcherComponent(pkg: String) = ComponentName(pkg, "$pkg.Main")

/** Installs [pkg] with a launcher activity and sends the package broadcast. */
internal fun installLaunchable(pkg: String) {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    val info = ActivityInfo().apply {
        // The activity's applicationInfo is reused as the package's applicationInfo at the next
        // call, so both report the same package.
        packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg }
    }
    pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info.applicationInfo })
    pm.addOrUpdateActivity(info)
    // An ACTION_MAIN filter with CATEGORY_LAUNCHER is what makes the package show up as
    // launchable.
    pm.addIntentFilterForActivity(launcherComponent(pkg), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // The broadcast lets the launcher react to the new package, and `idle()` runs the looper so
    // that has happened before the caller asserts.
    app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
    idle()
}

/**
 * Undoes installLaunchable: filter, activity and package are removed, then PACKAGE_REMOVED is
 * broadcast and the looper is run.
 */
internal fun uninstallLaunchable(pkg: String) {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    pm.clearIntentFilterForActivity(launcherComponent(pkg))
    pm.removeActivity(launcherComponent(pkg))
    pm.removePackage(pkg)
    app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$pkg")))
    idle()
}

/** The home page's shortcut buttons and the device functions card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1600dp-h720dp-land-mdpi")
class DeviceCardTest {
    /**
     * A getter, so the provider is looked up again on every access instead of being captured when
     * the test object is built.
     */
    private val provider get() = LauncherApplication.me.getViewModelProvider()
    private val sent get() = AutoManager.requestInstance().sent

    /**
     * Each row reads "<last package segment>=<text>", and msgSpan wins over msg when it is set.
     * For example, "com.valdetra.bt" with msg "Pixel" and no span gives "bt=Pixel". `mFuncs!!`
     * throws if the adapter has no list yet.
     */
    private fun StyleExtra.rows() = funcItemAdapter.mFuncs!!.map { it.pkg.substringAfterLast('.') + "=" + (it.msgSpan ?: it.msg) }

    private fun setRunning(vararg pkgs: String) {
        val am = LauncherApplication.me.getSystemService(ActivityManager::class.java)
        // setProcesses replaces the whole process list, so only the packages passed here count as
        // running afterwards. Each gets pid 1. The looper clock is then advanced by 1000 ms before
        // rows are read.
        shadowOf(am).setProcesses(pkgs.map { ActivityManager.RunningAppProcessInfo(it, 1, arrayOf(it)) })
        idle(1000)
    }

    @Test
    fun deviceCardListsTheInstalledFunctionsWithTheirStates() {
        listOf("com.valdetra.bt", "com.valdetra.carlink", "com.valdetra.doublecamera").forEach { installLaunchable(it) }
        val a = startLauncher()
        val extra = a.find<StyleExtra>()!!
        // Rows come out in the order the packages were installed.
        assertEquals(listOf("com.valdetra.bt", "com.valdetra.carlink", "com.valdetra.doublecamera"), extra.funcItemAdapter.mFuncs!!.map { it.pkg })
        // Installed after the launcher started, so this row can only arrive through the
        // PACKAGE_ADDED broadcast.
        installLaunchable("com.valdetra.fourcamera2")
        provider[BluetoothModel::class.java].connectedDevName.value = "Pixel"
        // In these tests mobileLink 0x0105, 5 and 0x0205 show carlink as Connected, and 4 shows it
        // as Disconnected.
        provider[MainModel::class.java].mobileLink.value = 0x0105
        setRunning("com.valdetra.doublecamera")
        idle(100)
        // The bt row shows the connected device name. doublecamera reads Connected because its
        // process is in the running list, and fourcamera2 is not in that list.
        assertEquals(listOf("bt=Pixel", "carlink=Connected", "doublecamera=Connected", "fourcamera2=Disconnected"), extra.rows())
        val list = extra.requireView().findViewById<RecyclerView>(R.id.recent_msg)
        assertEquals("Pixel", list.getChildAt(0).findViewById<TextView>(R.id.func_msg).text.toString())
        // Because the running list is replaced, doublecamera drops to Disconnected in the same
        // step that fourcamera2 becomes Connected.
        setRunning("com.valdetra.fourcamera2")
        assertEquals(listOf("doublecamera=Disconnected", "fourcamera2=Connected"), extra.rows().drop(2))

        // Child 1 is the carlink row, and clicking it starts that package's launcher activity.
        list.getChildAt(1).performClick()
        assertEquals("com.valdetra.carlink", shadowOf(a.application).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun rowsFollowInstallsAndTheDeviceTexts() {
        listOf("com.valdetra.carlink", "com.valdetra.doublecamera").forEach { installLaunchable(it) }
        val extra = startLauncher().find<StyleExtra>()!!
        val link = provider[MainModel::class.java].mobileLink
        link.value = 5
        assertEquals(listOf("carlink=Connected", "doublecamera=Disconnected"), extra.rows())

        installLaunchable("com.valdetra.bt")
        val bt = provider[BluetoothModel::class.java]
        // Only the named devices with states 2 and 3 appear in the expected text. They are ordered
        // by their first argument ("0" before "1") and numbered from 1, not in list order. The
        // state-1 device and the device with a null name are left out.
        bt.mDevices.value = listOf(SlaveDevice("1", "Phone B", 2), SlaveDevice("0", "Phone A", 3), SlaveDevice("2", "Off", 1), SlaveDevice("3", null, 2))
        bt.isMultiDevice.value = true
        val text = extra.funcItemAdapter.mFuncs!![0].msgSpan as Spanned
        assertEquals("1 Phone A\n2 Phone B", text.toString())
        // For each character, the colour of the last ForegroundColorSpan covering it is taken.
        val colourAt = { i: Int -> text.getSpans(i, i + 1, ForegroundColorSpan::class.java).last().foregroundColor }
        // Only the numbering characters '1', ' ', '2', ' ' are green, so the device names carry
        // another colour.
        assertEquals("1 2 ", text.indices.filter { colourAt(it) == Color.GREEN }.map { text[it] }.joinToString(""))
        // With only a state-1 device left, the bt row falls back to "Disconnected".
        bt.mDevices.value = listOf(SlaveDevice("0", "Phone A", 1))
        assertEquals("bt=Disconnected", extra.rows()[0])
        link.value = 4
        assertEquals(listOf("bt=Disconnected", "carlink=Disconnected", "doublecamera=Disconnected"), extra.rows())

        // Uninstalling drops the bt row even though mobileLink changes in the same step.
        uninstallLaunchable("com.valdetra.bt")
        link.value = 0x0205
        assertEquals(listOf("carlink=Connected", "doublecamera=Disconnected"), extra.rows())

        // an install while the card's view is gone reaches the card when its view is back
        extra.parentFragmentManager.beginTransaction().detach(extra).commitNow()
        installLaunchable("com.valdetra.fourcamera2")
        extra.parentFragmentManager.beginTransaction().attach(extra).commitNow()
        // After the card is re-attached, its list includes the package installed while it was
        // detached.
        assertEquals(listOf("carlink", "doublecamera", "fourcamera2"), extra.funcItemAdapter.mFuncs!!.map { it.pkg.substringAfterLast('.') })
    }

    @Test
    fun homeButtonsDriveTheVolumeAndThePlatform() {
        // Volume starts at 12: one down gives 11, then two ups give 13. `sent` was cleared first,
        // and the final list shows that volume steps record nothing there.
        val v = startLauncher().find<StyleHome>()!!.requireView()
        val volume = provider[SoundModel::class.java].mCurrentVol
        volume.value = 12
        sent.clear()
        v.findViewById<View>(R.id.iv_vol_down).performClick()
        assertEquals(11, volume.value)
        v.findViewById<View>(R.id.iv_vol_up).performClick()
        v.findViewById<View>(R.id.iv_vol_up).performClick()
        assertEquals(13, volume.value)
        listOf(R.id.iv_vol, R.id.iv_navi, R.id.iv_video, R.id.iv_set, R.id.iv_light_down, R.id.iv_light_up)
            .forEach { v.findViewById<View>(it).performClick() }
        // One entry per click, in click order. The volume button opens the volume bar and the
        // navigation button calls navi(), and each of the other four sends its own click code.
        assertEquals(
            listOf("volBarUi(true)", "navi()", "sendOnClick(519)", "sendOnClick(557)", "sendOnClick(570)", "sendOnClick(569)"),
            sent
        )
    }

    @Test
    fun browserButtonPrefersChromeThenVia() {
        val a = startLauncher()
        val browser = a.find<StyleHome>()!!.requireView().findViewById<View>(R.id.iv_browser)
        // nextStartedActivity takes the activity off the shadow's queue, so each call sees only
        // the start caused by its own click. The result is null when nothing started.
        val started = { browser.performClick(); shadowOf(a.application).nextStartedActivity?.component?.packageName }
        // With neither browser installed, the click starts nothing. Via is used once it is
        // present, and Chrome takes over once both are installed.
        assertNull(started())
        installLaunchable("mark.via")
        assertEquals("mark.via", started())
        installLaunchable("com.android.chrome")
        assertEquals("com.android.chrome", started())
    }
}
