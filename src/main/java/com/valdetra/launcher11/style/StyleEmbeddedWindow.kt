/*
 * Hosts an embedded app window together with an overlay list of apps the user can choose to launch
 * from it. When the view is created, the saved component names (or a system-property fallback) are
 * turned into AppMetaData by the launcher model and stored in mPipItems. A placeholder "add" entry
 * is appended when there are fewer than four, and the list is saved again if its size changed. The
 * overlay follows StyleModel.pipOverlayShowing: the first time it opens, the RecyclerView is wired
 * to pipAppsAdapter and filled with PipItem nodes. Long-pressing the placeholder adds an app, and
 * long-pressing a real app removes it after confirmation; each edit rebuilds the nodes, diffs them
 * into the adapter and rewrites the saved names.
 */
package com.valdetra.launcher11.style

import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.embed.EmbeddedWindow
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.LauncherConstant
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.Settings
import com.valdetra.launcher11.apps.AppMetaData
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.Utils

import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.base.PipWindow
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class StyleEmbeddedWindow :EmbeddedWindow() {
    val pipAppsAdapter: NodeAdapter by lazy {
        NodeAdapter(true).apply { setMTag(this@StyleEmbeddedWindow) }
    }
    val mSettings by lazy { Settings(requireContext()) }
    /**
     * Assigned only in getEmbeddedApps, which onViewCreated calls; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPipItems: MutableList<AppMetaData>

    // Placeholder slot shown as "add" entry while fewer than 4 apps are configured
    val emptyItem by lazy {
        // Its display name "NULL" is the marker that PipItem checks when binding, clicking and
        // long-pressing. The same instance is reused, so findNode and the add/remove logic can
        // recognise it.
        AppMetaData(
            "NULL", ComponentName("-", "-"),
            resources.getDrawable(R.drawable.icon_style_empty)
        )
    }
    /**
     * Copied into an ArrayList so it can be cleared and refilled in place after each edit before
     * being saved under KEY_EMBEDDED_APPS_NAME.
     */
    val mPipApps by lazy {
        ArrayList(mSettings.getComponentNames(Settings.KEY_EMBEDDED_APPS_NAME)).apply {
            // Fall back to the package configured by system property when nothing is saved
            if (isEmpty()) {
                // If the property is empty or the package has no launch intent, the list stays
                // empty.
                Utils.getPropForString("persist.launcher.embedded_pkg", "")
                    .takeIf { it.isNotEmpty() }?.let {
                        LauncherApplication.me.packageManager.getLaunchIntentForPackage(it)
                            ?.component
                            ?.apply {
                                add(this)
                            }
                    }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before super.onViewCreated; when the property is true, touch handling is turned off.
        isHandleTouch = !Utils.getPropForBoolean("persist.launcher.embedded_notouch", false)
        super.onViewCreated(view, savedInstanceState)
        embeddedTaskView?.setScalingFactor(1f)
        // Must run before the overlay can open, because expandAvailableApps reads mPipItems.
        getEmbeddedApps()

        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed.
        StyleModel.pipOverlayShowing.observe(viewLifecycleOwner) {
            if (it) {
                expandAvailableApps()
            } else {
                closeAvailableApps()
            }
        }
        // Without touch handling, a tap anywhere on the view launches defLaunchApp() instead.
        if (!isHandleTouch) {
            view.setOnClickListener {
                ActivityUtils.startActivitySafely(requireContext(), defLaunchApp())
            }
        }
    }

    override fun overlayWindow(): Int {
        return R.layout.auto_style_host_pip_overlay
    }

    private var pipAppsRecyclerView: RecyclerView? = null
    override fun expandAvailableApps() {
        super.expandAvailableApps()
        // The list is wired only once and then cached; later openings only run
        // super.expandAvailableApps.
        if (pipAppsRecyclerView == null) {
            pipAppsRecyclerView = requireView().findViewById(R.id.pip_apps_list)
            pipAppsRecyclerView?.layoutManager = JLinearLayoutManager(requireContext())
            pipAppsRecyclerView?.adapter = pipAppsAdapter

            // Unregisters the placeholder skin from recycled icons, so SkinCore stops changing a
            // view that may later show a real app.
            pipAppsAdapter.setOnDetachedListener(object : NodeAdapter.OnItemOnDetachedListener {
                override fun onItemDetached(holder: RecyclerView.ViewHolder) {
                    holder.itemView.findViewById<View>(R.id.app_icon)
                        ?.let { it as? ImageView }
                        ?.let {
                            mSkinCore.removeSkinAttr(it, skinAttr)
                        }
                }
            })


            pipAppsRecyclerView?.apply {
                val decoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
                decoration.setDrawable(ColorDrawable(this@StyleEmbeddedWindow.resources.getColor(R.color.space_white, null)))
                addItemDecoration(decoration)
            }
            // The first fill uses replace with no diff; later edits diff against the current
            // children.
            pipAppsAdapter.replace(
                Node.createNodesWithAdapter(
                    mPipItems,
                    PipItem::class.java,
                    pipAppsAdapter,
                    this
                )
            )
            // Any touch on the overlay background posts false, which closes the list through the
            // observer. Returning false leaves the event unconsumed.
            requireView().findViewById<View>(com.valdetra.embed.R.id.overlay_window)
                .setOnTouchListener { v, event ->
                    StyleModel.pipOverlayShowing.postValue(false)
                    false
                }
        }
    }

    private fun getEmbeddedApps() {
        mPipItems = launcherModel.checkLastApps(mPipApps, LauncherConstant.pipfilter)
        // Example: two saved apps give [A, B, +], while four give [A, B, C, D] with no
        // placeholder.
        if (mPipItems.size < 4) {
            mPipItems.add(emptyItem)
        }
        // Sizes differ when the model dropped saved names or a placeholder was added. Names are
        // rebuilt from the items without duplicates, and the placeholder's "-"/"-" component is
        // saved too: [A, B] becomes [A, B, -/-].
        if (mPipItems.size != mPipApps.size) {
            mPipApps.clear()
            mPipItems.forEach {
                if (!mPipApps.contains(it.componentName)) {
                    mPipApps.add(it.componentName)
                }
            }
            mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
        }

    }

    /**
     * Only a MainActivity host is told whether home has focus; any other activity is ignored.
     */
    override fun onFocusChanged(hasFocus: Boolean) {
        (requireActivity() as? MainActivity)?.let {
            it.setAlreadyOnHome(hasFocus)
        }
    }

    val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }
    /**
     * Resolves icon_style_empty through the current skin and sets the result on an ImageView; it
     * is applied only to placeholder icons.
     */
    val skinAttr = object : DrawableSkinAttr("icon_style_empty", R.drawable.icon_style_empty) {
        override fun apply(view: View, result: Drawable) {
            (view as? ImageView)?.setImageDrawable(result)
        }
    }

    private val launcherModel by lazy { LauncherApplication.me.mLauncherModel }

    /**
     * Inner class, so nodes can read the window's lists, adapter and skin state.
     */
    inner class PipItem : Node<AppMetaData>() {
        override fun getViewType(): Int {
            return R.layout.pip_item_layout
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Icon and title are cleared first because views are recycled; with null data, the old
            // binding would otherwise stay visible.
            holder.setImageView(R.id.app_icon, null as Drawable?)
            holder.setTextView(R.id.app_title, "")
            data?.let { meta ->
                (holder.itemView.findViewById<View>(R.id.app_icon) as? ImageView)?.let {
                    // Removed before branching, so a recycled view that showed the placeholder no
                    // longer receives skin updates when it now holds a real app.
                    mSkinCore.removeSkinAttr(it, skinAttr)
                    if (meta.mDisplayName == "NULL") {
                        holder.setTextView(R.id.app_title, R.string.add_title)
                        it.setImageDrawable(skinAttr.getResult(mSkinCore.skinDelegate))
                        mSkinCore.addSkinAttr(it, skinAttr)
                    } else {
                        holder.setImageView(R.id.app_icon, meta.mIcon)
                        holder.setTextView(R.id.app_title, meta.mDisplayName)
                    }
                }

            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int, tag: Any) {
            val app = data
            // Clicks on the placeholder or on a node without data do nothing.
            if (app == null || app.mDisplayName == "NULL") {
                return
            }
            (tag as? PipWindow)?.let {
                data?.run {
                    mPipLaunchCallback?.accept(it)
                }
                StyleModel.pipOverlayShowing.postValue(false)
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            // A node without data still consumes the long press.
            val data = data ?: return true
            if (data.mDisplayName == "NULL") {
                AppSelectionDialog({
                    // Apps already in the list are ignored, so the same component cannot appear
                    // twice.
                    if (mPipApps.contains(it.componentName)) {
                        return@AppSelectionDialog
                    }
                    Log.e("Home", "meta.componentName.packageName: ${it.componentName.packageName}  position: $position")
                    // With 4 items the last one is the placeholder, so it gets replaced
                    if (mPipItems.size == 4) {
                        mPipItems[mPipItems.size - 1] = it
                    } else {
                        mPipItems.add(mPipItems.size - 1, it)
                    }
                    val nodes =
                        Node.createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this@StyleEmbeddedWindow)
                    // The diff runs from the adapter's current children to the new nodes.
                    // replaceWithoutNotify then swaps in the data without a second refresh, since
                    // the diff has already notified the changes.
                    val result = DiffUtil.calculateDiff(
                        NodeDiffAdapter(
                            pipAppsAdapter.mData.children, nodes
                        ), true
                    )
                    result.dispatchUpdatesTo(pipAppsAdapter)
                    pipAppsAdapter.replaceWithoutNotify(nodes)
                    // Saved names are rebuilt in item order with duplicates skipped, so the
                    // placeholder's component is stored as well.
                    mPipApps.clear()
                    mPipItems.forEach {
                        if (!mPipApps.contains(it.componentName)) {
                            mPipApps.add(it.componentName)
                        }
                    }
                    mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)
                }, true).show(requireActivity().supportFragmentManager, "Selection")
                return true
            }
            if (data.mDisplayName == "NULL") {
                return true
            }
            // The default launch app cannot be removed
            var defPkg = defLaunchApp()
            // When defClazz() is empty, any component from the default package is protected;
            // otherwise only that exact component is.
            var defClass = defClazz()
            if (defClass.isEmpty()) {
                if (data.componentName.packageName == defPkg) {
                    return true
                }
            } else {
                if (data.componentName == ComponentName(defPkg, defClass)) {
                    return true
                }
            }
            // Looked up before the dialog opens; emptyIndex < 0 means no placeholder is showing.
            // Example: [A, B, C, D] minus B gives [A, C, D, +].
            val node = pipAppsAdapter.findNode(emptyItem)
            val emptyIndex = if (node != null) pipAppsAdapter.mData.indexOf(node) else -1
            ConfirmDialog(callback = {
                if (it) {
                    mPipItems.remove(data)
                    // Example: [A, B, C, +] minus B gives [A, C, +], since the placeholder is
                    // already showing and no second one is added.
                    if (mPipItems.size < 4 && emptyIndex < 0) {
                        mPipItems.add(emptyItem)
                    }
                    val nodes =
                        Node.createNodesWithAdapter(mPipItems, PipItem::class.java, pipAppsAdapter, this@StyleEmbeddedWindow)
                    // The same diff-then-replace sequence as adding keeps the visible rows and
                    // adapter data in step.
                    val result =
                        DiffUtil.calculateDiff(NodeDiffAdapter(pipAppsAdapter.mData.children, nodes), true)
                    result.dispatchUpdatesTo(pipAppsAdapter)
                    pipAppsAdapter.replaceWithoutNotify(nodes)

                    mPipApps.clear()
                    mPipItems.forEach {
                        if (!mPipApps.contains(it.componentName)) {
                            mPipApps.add(it.componentName)
                        }
                    }

                    mSettings.setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, mPipApps)

                }
            }).show(requireActivity().supportFragmentManager, "Confirm")
            // The long press is consumed whether or not the removal is confirmed.
            return true
        }
    }


}
