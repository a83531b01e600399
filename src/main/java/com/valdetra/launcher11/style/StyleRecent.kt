/*
 * Shows a grid of chosen apps, restored from the component names stored in Settings, with an "Add"
 * placeholder in the last slot while there is room. onViewCreated loads the list through the
 * launcher model and binds each entry as a CustomItem node. Tapping the placeholder opens an app
 * picker. Long-pressing an app asks for confirmation before removing it. Each change mutates
 * mCustomItems in place, updates the grid through a DiffUtil result, then rebuilds mCommonApps
 * from mCustomItems and saves it, so the list, the adapter and the stored setting stay in step.
 */
package com.valdetra.launcher11.style

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.LauncherModel
import com.valdetra.launcher11.R
import com.valdetra.launcher11.Settings
import com.valdetra.launcher11.apps.AppMetaData
import com.valdetra.launcher11.apps.RecentAppItem
import java.util.ArrayList
import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.ViewHolder
import syu.recyclerview.layoutmanager.JGridLayoutManager

class StyleRecent : BaseFragment(R.layout.auto_style_host_recent), LauncherModel.OnAppsChangedListener {
    /**
     * Lazy because requireContext() only works once the fragment is attached.
     */
    val mSettings: Settings by lazy {
        Settings(requireContext())
    }
    val mSkinCore by lazy { SkinCore.skinCore() }
    /**
     * Re-applies the placeholder drawable to its ImageView when the skin changes. It is detached
     * on rebind and on view detach so a recycled holder showing a real app keeps its own icon.
     */
    val skinAttr: DrawableSkinAttr =
        object : DrawableSkinAttr("icon_style_empty", R.drawable.icon_style_empty) {
            override fun apply(view: View, result: Drawable) {
                if (view is ImageView) {
                    view.setImageDrawable(result)
                }
            }
        }

    // Placeholder entry shown as the "Add" slot
    val emptyItem: AppMetaData by lazy {
        AppMetaData(
            "NULL",
            ComponentName("-", "-"),
            resources.getDrawable(R.drawable.icon_style_empty)
        )
    }
    var mRecentAppsList: RecyclerView? = null
    /**
     * Used both as the grid's column count and as the maximum number of entries, placeholder
     * included.
     */
    private var mRecentAppsSize = 6
    /**
     * onClick adds a picked app only while this equals HOT_SEAT_TYPE.
     */
    var mType = HOT_SEAT_TYPE
    /**
     * Mutated in place through MutableList casts by getCommonApps, onClick and onLongClick.
     */
    lateinit var mCustomItems: List<AppMetaData>
    val mCommonApps by lazy {
        ArrayList<ComponentName>(mSettings.commonApps)
    }
    var mAdapter = NodeAdapter(true)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecentAppsList = requireView().findViewById(R.id.recent_apps_list)
        mRecentAppsList?.layoutManager = JGridLayoutManager(requireContext(), mRecentAppsSize)
        mRecentAppsList?.adapter = mAdapter
        // Strips the skin attribute from the icon so the skin core stops updating a view that has
        // left the list.
        mAdapter.setOnDetachedListener(object : NodeAdapter.OnItemOnDetachedListener {
            override fun onItemDetached(holder: RecyclerView.ViewHolder) {
                val appIcon = holder.itemView.findViewById<View>(R.id.app_icon) as? ImageView
                appIcon?.let { mSkinCore.removeSkinAttr(it, skinAttr) }
            }
        })

        // This must run before the next line because it initialises the lateinit mCustomItems.
        getCommonApps()
        mAdapter.replace(Node.createNodesWithAdapter(mCustomItems, CustomItem::class.java, mAdapter, this))
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onChanged(apps: List<AppMetaData>) {
        mAdapter.replace(Node.createNodes(apps, RecentAppItem::class.java, mAdapter.mData))
    }

    /**
     * Example: four stored names resolve to four apps. The placeholder is appended, making five
     * entries. Five differs from four, so all five component names are saved, including the
     * placeholder's.
     */
    private fun getCommonApps() {
        mCustomItems = LauncherApplication.me.mLauncherModel.getBestApps(requireContext(), mCommonApps)
        // Append the "Add" placeholder while there is room left
        if (mCustomItems.size < mRecentAppsSize) {
            (mCustomItems as MutableList<AppMetaData>).add(emptyItem)
        }

        // The saved list is rewritten only when its size differs from the loaded entries.
        if (mCustomItems.size != mCommonApps.size) {
            mCommonApps.clear()
            mCustomItems.map { mCommonApps.add(it.componentName) }
            mSettings.commonApps = mCommonApps
        }
    }

    inner class CustomItem : Node<AppMetaData?>() {
        override fun getViewType(): Int {
            return R.layout.recent_app_item
        }

        override fun onBindViewHolder(holder: ViewHolder) {
            // Clears any icon left from a previous binding before the null check returns early.
            holder.setImageView(R.id.app_icon, null)
            if (data == null) return
            val appIcon = holder.itemView.findViewById<View>(R.id.app_icon) as? ImageView
            appIcon?.let {
                mSkinCore.removeSkinAttr(it, skinAttr)
                // The placeholder uses the skinned empty icon. Other entries use their own mIcon.
                if (data!!.mDisplayName == "NULL") {
                    it.setImageDrawable(skinAttr.getResult(mSkinCore.skinDelegate))
                    mSkinCore.addSkinAttr(it, skinAttr)
                } else {
                    holder.setImageView(R.id.app_icon, data!!.mIcon)
                }
            }

            val appName = holder.itemView.findViewById<View>(R.id.app_name) as? TextView
            if (appName != null) {
                if (data!!.mDisplayName == "NULL") {
                    appName.text = "Add"
                } else {
                    appName.text = data!!.mDisplayName
                }
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            if (data == null) return
            if (data!!.mDisplayName == "NULL") {
                AppSelectionDialog({ meta: AppMetaData ->
                    if (!mCommonApps.contains(meta.componentName)) {
                        if (mType == HOT_SEAT_TYPE) {
                            // The else branch inserts before the last slot, where the placeholder
                            // sits. Example: four apps plus placeholder (5) gives an insert at
                            // index 4, size 6. The next pick finds size 6 and overwrites index 5,
                            // the placeholder, leaving six apps.
                            if (mCustomItems.size == mRecentAppsSize) {
                                (mCustomItems as MutableList).set(mCustomItems.size - 1, meta)
                            } else {
                                (mCustomItems as MutableList).add(mCustomItems.size - 1, meta)
                            }
                            val newData = Node.createNodesWithAdapter(mCustomItems, CustomItem::class.java, mAdapter, this@StyleRecent)
                            // The diff must be computed against the current children before
                            // replaceWithoutNotify swaps the data. Otherwise the dispatched
                            // updates would not match what the adapter held.
                            val diffResult = DiffUtil.calculateDiff(
                                NodeDiffAdapter(mAdapter.mData.children, newData),
                                true
                            )
                            diffResult.dispatchUpdatesTo(mAdapter)
                            mAdapter.replaceWithoutNotify(newData)
                            mCommonApps.clear()
                            mCustomItems.map { mCommonApps.add(it.componentName) }
                            mSettings.commonApps = mCommonApps
                        }
                    }
                }).show(requireActivity().supportFragmentManager, "Selection")
            } else {
                data!!.mLaunchCallback?.accept(holder.itemView)
            }
        }

        override fun onLongClick(holder: RecyclerView.ViewHolder, position: Int): Boolean {
            if (data == null) return true
            if (data!!.mDisplayName == "NULL") return true

            val app = data
            // Computed when the long press happens. An index of -1 means the placeholder is
            // absent, which is the full grid case.
            val emptyNode = mAdapter.findNode(emptyItem)
            val index = if (emptyNode == null) -1 else mAdapter.mData.indexOf(emptyNode)

            val confirmDialog =
                ConfirmDialog { result: Boolean ->
                    if (result) {
                        (mCustomItems as MutableList<AppMetaData?>).remove(app)
                        // Example: a grid of six apps with no placeholder loses one and drops to
                        // five. Because index is -1, the placeholder is appended, restoring six
                        // entries.
                        if (mCustomItems.size < mRecentAppsSize && index < 0) {
                            (mCustomItems as MutableList<AppMetaData>).add(emptyItem)
                        }
                        val newData = Node.createNodesWithAdapter(mCustomItems, CustomItem::class.java, mAdapter, this@StyleRecent)
                        val diffResult = DiffUtil.calculateDiff(
                            NodeDiffAdapter(mAdapter.mData.children, newData),
                            true
                        )
                        diffResult.dispatchUpdatesTo(mAdapter)
                        mAdapter.replaceWithoutNotify(newData)
                        mCommonApps.clear()
                        mCustomItems.map { mCommonApps.add(it.componentName) }
                        mSettings.commonApps = mCommonApps
                    }
                }
            confirmDialog.show(requireActivity().supportFragmentManager, "Confirm")
            // Returning true consumes the long press in every case, including null and placeholder
            // entries.
            return true
        }
    }

    companion object {
        /**
         * Only HOT_SEAT_TYPE is checked in this file.
         */
        const val RECENT_TYPE = 0
        const val HOT_SEAT_TYPE = 1
    }
}
