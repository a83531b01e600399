/*
 * Holds three swipeable pages in a ViewPager2: a negative screen, the car_launcher_01 layout and
 * the applications center. The pager is wired once the view exists and opens on the middle page;
 * back and gotoApps jump to fixed page indexes, so they only work after onViewCreated.
 */
package com.valdetra.launcher11.base

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.valdetra.launcher11.R
import com.valdetra.launcher11.apps.ApplicationsCenter
import com.valdetra.launcher11.style.IGoApps

import syu.base.BaseFragment

/**
 * 主界面，用于包含所有界面和层级的容器
 */
class Host : BaseFragment(R.layout.auto_host), IGoApps {

    /**
     * Page order fixes the indexes used below: 0 is the negative screen, 1 is car_launcher_01 and
     * 2 is ApplicationsCenter; reordering this list breaks every setCurrentItem call.
     */
    val mFragments = mutableListOf<Fragment>(
        Fragment(R.layout.one_negative_screen),
        Fragment(R.layout.car_launcher_01),
        ApplicationsCenter()
    )

    /**
     * Null until onViewCreated finds the pager; every navigation call goes through a safe call, so
     * calls made before then do nothing.
     */
    var viewPage: ViewPager2? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPage = view.findViewById<ViewPager2?>(R.id.viewpage)?.apply {
            this.adapter = PagerAdapter(mFragments, requireActivity())
        }
        // Start on page 1 without animation, so the launcher opens on the middle page with page 0
        // still reachable before it.
        viewPage?.setCurrentItem(1, false)
    }

    /** Back returns to car_launcher_01 and is always consumed. */
    override fun onBackPressed(): Boolean {
        viewPage?.setCurrentItem(1, true)
        return true
    }

    override fun gotoApps() {
        // Jumps straight to page 2 without animating past the pages in between.
        viewPage?.setCurrentItem(2, false)
    }

    /**
     * Same page serving as the standalone FragmentPagerAdapter, but with no bounds-checked getter.
     */
    class PagerAdapter(
        val mFragments: List<Fragment>,
        fragmentActivity: FragmentActivity
    ) : FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount(): Int {
            return mFragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return mFragments[position]
        }
    }
}
