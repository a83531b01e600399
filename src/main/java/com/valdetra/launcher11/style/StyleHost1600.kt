/*
 * Host variant whose pages are StyleHome and StyleApps. When host_has_sidebar is set, it pushes
 * its content down by the status bar height. When viewpager_sensitivity_fix is set, it slows page
 * swipes by writing the inner RecyclerView's fields by name. A scroll callback tells any
 * StyleHome02 page whether it rests settled on page 0. Back navigation returns to page 0 and
 * animates only while MainActivity reports the host on top.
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
import com.valdetra.utils.Utils
import syu.base.BaseFragment
import syu.reflex.ReflexField

class StyleHost1600 : BaseFragment(R.layout.auto_style_host), IGoApps,  View.OnClickListener {
    private var viewPage : ViewPager2? = null
    /**
     * The list is built when the fragment object is constructed and kept for its lifetime, with
     * StyleHome at index 0 and StyleApps at index 1.
     */
    private val mFragments = mutableListOf<Fragment>(
        StyleHome(),
        StyleApps()
    )
    private var tmpScreen = -1
    private var defScreen = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(resources.getBoolean(R.bool.host_has_sidebar)) {
            // Only the top padding changes, to the status bar height property or its default of
            // 60. The other three sides keep their current values.
            view.setPadding(view.paddingLeft, Utils.getPropForInt("sys.lsec.status_bar_height", 60), view.paddingRight, view.paddingBottom)
        }
        viewPage = view.findViewById(R.id.viewPager)
        viewPage?.adapter = FragmentPagerAdapter(mFragments, requireActivity())
        viewPage?.setCurrentItem(defScreen, false)
        // Make page swipes less sensitive: triple the touch slop and raise the minimum fling velocity
        resources.getBoolean(R.bool.viewpager_sensitivity_fix).let { enabled ->
            viewPage?.also {
                if(enabled) {
                    with(ReflexField<RecyclerView>(ViewPager2::class.java, "mRecyclerView").getFieldValue(it)) {
                        ReflexField<Int>(RecyclerView::class.java, "mTouchSlop").run {
                            val value = getFieldValue(this@with)
                            // A read of 10 becomes 30, and a null read falls back to 30 and
                            // becomes 90.
                            setField(this@with,(value?:30) * 3)
                        }
                        ReflexField<Int>(RecyclerView::class.java, "mMinFlingVelocity").run {
                            setField(this@with, 3000)
                        }
                    }
                }
            }
        }
        viewPage?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Runs on every scroll frame. enableVehicle receives true only when position is 0
                // and the offset is exactly 0, so each in-between frame sends false.
                mFragments[position].run {
                    if (this is StyleHome02) enableVehicle(position == 0&&positionOffset==0f)
                }
            }
        })
    }
    override fun onBackPressed(): Boolean {
        viewPage?.run {
            if (currentItem != defScreen) {
                // The jump animates only when the activity is a MainActivity whose isHostTop
                // returns true. In every other case it is instant.
                val smooth = (activity as? MainActivity)?.isHostTop() == true
                setCurrentItem(defScreen, smooth)
            }
        }
        // Always returns true, so back is consumed even when page 0 is showing.
        return true
    }
    override fun gotoApps() {
        viewPage?.run {
            if(currentItem!=1)setCurrentItem(1, false)
        }
    }
    override fun onClick(v: View?) {
    }
}
