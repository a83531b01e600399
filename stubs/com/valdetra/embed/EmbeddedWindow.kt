// Stand-in for the embedded-task library's (com.valdetra.embed) window fragment, which hosts another
// app's task inside the launcher (the pip window). Here launchTask starts that app's activity in a new
// task and records it as the hosted task (shown by EmbeddedTaskView); removeTask forgets it. Its own
// layout (embedded_window) holds the task view and the overlay container R.id.overlay_window, into
// which expandAvailableApps() inflates overlayWindow(). isHandleTouch (read in onViewCreated) decides
// whether the task view takes touches and focus; focus changes go to onFocusChanged.
package com.valdetra.embed

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import syu.base.PipWindow

open class EmbeddedWindow : Fragment(), PipWindow {
    var isHandleTouch: Boolean = true
    var embeddedTaskView: EmbeddedTaskView? = null
        private set
    /** The app running in the window, or null. */
    var hostedTask: ComponentName? = null
        private set
    private var overlay: FrameLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.embedded_window, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        overlay = view.findViewById(R.id.overlay_window)
        embeddedTaskView = view.findViewById<EmbeddedTaskView>(R.id.embedded_task_view)?.apply {
            isClickable = isHandleTouch
            isFocusable = isHandleTouch
            isFocusableInTouchMode = isHandleTouch
            setOnFocusChangeListener { _, hasFocus -> onFocusChanged(hasFocus) }
            task = hostedTask
        }
    }

    override fun onDestroyView() {
        embeddedTaskView = null
        overlay = null
        super.onDestroyView()
    }

    /** Layout of the overlay shown over the task (0 = none). */
    open fun overlayWindow(): Int = 0

    open fun expandAvailableApps() {
        val container = overlay ?: return
        if (container.childCount == 0 && overlayWindow() != 0) layoutInflater.inflate(overlayWindow(), container, true)
        container.visibility = View.VISIBLE
    }

    fun closeAvailableApps() {
        overlay?.visibility = View.GONE
    }

    open fun onFocusChanged(hasFocus: Boolean) {}

    /** Package of the default app of the window: system property persist.launcher.embedded_pkg. */
    open fun defLaunchApp(): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java, String::class.java)
            .invoke(null, "persist.launcher.embedded_pkg", "") as String
    } catch (e: Exception) {
        ""
    }

    /** Activity class of the default app ("" = any activity of that package). */
    open fun defClazz(): String = ""

    override fun onShowWindow() {
        embeddedTaskView?.visibility = View.VISIBLE
    }

    override fun onHideWindow() {
        embeddedTaskView?.visibility = View.INVISIBLE
    }

    override fun launchTask(componentName: ComponentName) {
        try {
            requireContext().startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(componentName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            Log.e("EmbeddedWindow", "cannot launch $componentName", e)
            return
        }
        hostedTask = componentName
        embeddedTaskView?.task = componentName
    }

    override fun removeTask() {
        hostedTask = null
        embeddedTaskView?.task = null
    }
}
