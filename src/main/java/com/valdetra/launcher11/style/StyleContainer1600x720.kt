/*
 * Hosts a three-page ViewPager2 that opens on its last page and tells MainActivity whether that
 * default page is fully settled. When a resource flag is set, reflection changes private
 * RecyclerView fields inside the pager so a swipe needs more movement and speed to turn a page.
 * Back presses and gotoApps both return the pager to the default page, then hand the call to that
 * page's fragment, looked up through the adapter.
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

class StyleContainer1600x720 : BaseFragment(R.layout.auto_style_host_home_container), IGoApps {
    private val mFragments: MutableList<Fragment> = mutableListOf(
            StyleHome02(),
            NegativeScreen(),
            StyleHost1600()
    )
    /**
     * Index 2 is the StyleHost1600 entry in mFragments, and back, gotoApps and the host-top check
     * all key on it.
     */
    private val defScreen = 2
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
        // Jumping without animation opens the container straight on the default page.
        viewPage?.setCurrentItem(defScreen, false)

        // 调整viewpager的灵敏度
        viewPage?.let { vPage ->
            if (resources.getBoolean(R.bool.viewpager_sensitivity_fix)) {
                val recyclerView =
                        ReflexField(ViewPager2::class.java, "mRecyclerView").getFieldValue(vPage) as RecyclerView?

                val touchSlopField = ReflexField(RecyclerView::class.java, "mTouchSlop")
                // Falls back to 30 when the read value is not an Int. The slop is then tripled, so
                // 30 becomes 90 pixels of drag before paging starts.
                val touchSlop = (touchSlopField.getFieldValue(recyclerView) as? Int) ?: 30

                // 设置更大的移动像素值
                touchSlopField.setField(recyclerView, touchSlop * 3)

                // Flings slower than 3000 are then not handled as flings by the inner
                // RecyclerView.
                ReflexField(RecyclerView::class.java, "mMinFlingVelocity").setField(recyclerView, 3000)
            }
        }

        // Host-top is true only at the default position with zero offset, and any partial drag
        // toward a neighbour reports false.
        viewPage?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                (activity as? MainActivity)?.setHostTop(position == defScreen && positionOffset == 0f)
            }
        })
    }

    /**
     * Always consumes the back press. The smooth-scroll flag comes from isHostTop(), falling back
     * to false outside a MainActivity. The default page's fragment then gets onBackPressed, and
     * its result is ignored.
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
     * Follows the same route as back: it returns to the default page, then forwards gotoApps when
     * that fragment implements IGoApps.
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
