/*
 * Wraps a two-page ViewPager2 whose second page is the default, and keeps MainActivity's host-top
 * flag true only while that page is settled. With the sensitivity resource flag on, reflection
 * triples the inner RecyclerView's touch slop and sets its minimum fling velocity, so a swipe must
 * travel further and faster to turn a page. Back and gotoApps snap back to the default page and
 * then delegate to its fragment.
 */
package com.valdetra.launcher11.style

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.base.FragmentPagerAdapter
import syu.base.BaseFragment
import syu.reflex.ReflexField

class StyleContainer1920x720 : BaseFragment(R.layout.auto_style_host_home_container), IGoApps {
    private val mFragments: MutableList<Fragment> = mutableListOf(
            NegativeScreen(),
            StyleHost1920()
    )
    /**
     * Index 1 points at StyleHost1920, and every navigation path in this class returns to it.
     */
    private val defScreen = 1
    private var viewPage: ViewPager2? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPage = view.findViewById<ViewPager2>(R.id.viewPager)?.also {
            it.adapter = FragmentPagerAdapter(
                    mFragments,
                    requireActivity()
            )
        }
        (activity as? MainActivity)?.setHostTop(true)
        // Set without animation, so the container starts on the host page rather than on
        // NegativeScreen at index 0.
        viewPage?.setCurrentItem(defScreen, false)

        // 调整viewpager的灵敏度
        viewPage?.let { vPage ->
            if (resources.getBoolean(R.bool.viewpager_sensitivity_fix)) {
                val recyclerView =
                        ReflexField(ViewPager2::class.java, "mRecyclerView").getFieldValue(vPage) as RecyclerView?

                val touchSlopField = ReflexField(RecyclerView::class.java, "mTouchSlop")
                // A non-Int read falls back to 30, which becomes 90 after the tripling below.
                val touchSlop = (touchSlopField.getFieldValue(recyclerView) as? Int) ?: 30

                // 设置更大的移动像素值
                touchSlopField.setField(recyclerView, touchSlop * 3)

                // 3000 is the minimum fling speed the RecyclerView will then act on.
                ReflexField(RecyclerView::class.java, "mMinFlingVelocity").setField(recyclerView, 3000)
            }
        }

        // Reports host-top only when settled exactly on the default position.
        viewPage?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                (activity as? MainActivity)?.setHostTop(position == defScreen && positionOffset == 0f)
            }
        })
    }

    /**
     * Returns true in every case. When off the default page it scrolls back, animating only if
     * MainActivity reports host-top, then calls the default fragment's onBackPressed.
     */
    override fun onBackPressed(): Boolean {
        viewPage?.let { vPage ->
            if (vPage.currentItem != defScreen) {
                vPage.setCurrentItem(defScreen, (activity as? MainActivity)?.isHostTop() ?: false)
            }
            vPage.let {
                val fragment = (it.adapter as? FragmentPagerAdapter)?.getFragment(defScreen)
                if (fragment is BaseFragment) {
                    fragment.onBackPressed()
                }
            }
        }
        return true
    }

    /**
     * Mirrors onBackPressed but forwards gotoApps, and only to a fragment that implements IGoApps.
     */
    override fun gotoApps() {
        viewPage?.let { vPage ->
            if (vPage.currentItem != defScreen) {
                vPage.setCurrentItem(defScreen, (activity as? MainActivity)?.isHostTop() ?: false)
            }
            vPage.let {
                val fragment = (it.adapter as? FragmentPagerAdapter)?.getFragment(defScreen)
                if (fragment is IGoApps) {
                    fragment.gotoApps()
                }
            }
        }
    }
}
