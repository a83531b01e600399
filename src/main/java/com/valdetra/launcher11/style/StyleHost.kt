/*
 * Hosts a two-page ViewPager2 with StyleHome at index 0 and StyleApps at index 1. The pages are
 * built in onCreate and attached to the pager in onViewCreated. The pager is kept in the companion
 * field, so gotoDefScreen, gotoApps and onBackPressed act on whichever host created its view last.
 * Once onDestroy has set that field to null, those methods do nothing. Back presses return to page
 * 0 and are always reported as handled.
 */
package com.valdetra.launcher11.style

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.base.FragmentPagerAdapter
import com.valdetra.utils.Utils
import syu.base.BaseFragment
import syu.reflex.ReflexField

class StyleHost: BaseFragment(R.layout.auto_style_host), IGoApps {

    /**
     * It is never reassigned here, so it stays 0, the StyleHome page.
     */
    private var defScreen = 0
    private val mFragments = mutableListOf<Fragment>()
    private val appModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }
    val sharedPreferences: SharedPreferences by lazy { requireContext().getSharedPreferences("AppCard", Context.MODE_PRIVATE)
    }
    /**
     * Returns the saved embedded_app value. When none is saved, the default is whatever
     * Utils.getPropForString returns for that property, which has its own fallback package name.
     */
    fun getEmbeddedApp(): String? {
        return sharedPreferences.getString("embedded_app",Utils.getPropForString("persist.launcher.embedded_pkg", "com.autonavi.amapauto"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pages are appended, not replaced, so the list holds just these two only because
        // onDestroy clears it.
        mFragments.add(StyleHome())
        mFragments.add(StyleApps())
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPage = view.findViewById(R.id.viewPager)
        viewPage?.adapter = FragmentPagerAdapter(mFragments, requireActivity())
        // Make page swipes less sensitive: triple the touch slop and raise the minimum fling velocity
        resources.getBoolean(R.bool.viewpager_sensitivity_fix).let { enabled ->
            viewPage?.also {
                if(enabled) {
                    // Reaches the pager's inner RecyclerView by field name and triples its touch
                    // slop. For example, a slop of 8 becomes 24, and a null read falls back to 30
                    // and becomes 90.
                    with(ReflexField<RecyclerView>(ViewPager2::class.java, "mRecyclerView").getFieldValue(it)) {
                        ReflexField<Int>(RecyclerView::class.java, "mTouchSlop").run {
                            val value = getFieldValue(this@with)
                            setField(this@with,(value?:30) * 3)
                        }
                        ReflexField<Int>(RecyclerView::class.java, "mMinFlingVelocity").run {
                            setField(this@with, 3000)
                        }
                    }
                }
            }
        }
        // Since defScreen is 0, the view opens on StyleHome with no animation.
        viewPage?.setCurrentItem(defScreen, false)
        Log.e("Home", "->> onViewCreated $this")
    }

    override fun onResume() {
        Log.e("Home", "->> onResume $this")
        super.onResume()
    }
    override fun onBackPressed(): Boolean {
        viewPage?.run {
            if (currentItem != defScreen) {
                setCurrentItem(defScreen, true)
            }
        }
        // Returns true even when page 0 is already showing, so the back press is consumed here and
        // never passed on.
        return true
    }

    override fun onDestroy() {
        Log.e("Home", "->> onDestroy $this")
        viewPage?.adapter = null
        viewPage = null
        mFragments.clear()
        super.onDestroy()
    }
    companion object {
        /**
         * This is held in the companion object, so every StyleHost instance shares it. The most
         * recently created view overwrites it, and onDestroy clears it.
         */
        var viewPage: ViewPager2? = null
    }
    fun gotoDefScreen() {
        viewPage?.run {
            setCurrentItem(defScreen, false)
        }
    }
    /**
     * Index 1 is StyleApps, and the check skips the jump when that page is already shown.
     */
    override fun gotoApps() {
        viewPage?.run {
            if(currentItem!=1)setCurrentItem(1, false)
        }
    }
}
