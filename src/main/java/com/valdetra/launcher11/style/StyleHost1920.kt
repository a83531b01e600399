/*
 * Three-page host variant with StyleHome, StyleHome02 and StyleApps at indexes 0 to 2.
 * onViewCreated may pad the view for the status bar, then attaches the pager and opens page 0.
 * When viewpager_sensitivity_fix is set, it also reads and writes the inner RecyclerView's touch
 * fields by name. A scroll callback keeps the StyleHome02 page told whether it is fully settled.
 * Back presses return to page 0.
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

class StyleHost1920 : BaseFragment(R.layout.auto_style_host), View.OnClickListener, IGoApps {
    private var viewPage : ViewPager2? = null
    /**
     * Built with the fragment object. The order here must match the fixed index 1 in the scroll
     * callback and the fixed index 2 in gotoApps.
     */
    private val mFragments = mutableListOf<Fragment>(
        StyleHome(),
        StyleHome02(),
        StyleApps()
    )
    private var tmpScreen = -1
    private var defScreen = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(resources.getBoolean(R.bool.host_has_sidebar)) {
            // When the sidebar flag is set, the top padding becomes the status bar height
            // property, or 60 by default, and the other sides keep their values.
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
                            // A read slop of 16 is stored as 48, and a null read becomes 90. The
                            // fling floor is set to 3000 whatever its old value was.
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
                // This fires on every scroll frame. enableVehicle receives true only when position
                // is 1, StyleHome02's page, and the offset is exactly 0.
                mFragments[position].run { if (this is StyleHome02) enableVehicle(position == 1&&positionOffset==0f) }
            }
        })
    }
    override fun onBackPressed(): Boolean {
        viewPage?.run {
            if (currentItem != defScreen) {
                // The jump animates only when the activity is a MainActivity and isHostTop returns
                // true. Otherwise it happens without animation.
                val smooth = (activity as? MainActivity)?.isHostTop() == true
                setCurrentItem(defScreen, smooth)
            }
        }
        return true
    }
    override fun onDestroy() {
        // Detaching the adapter removes the pager's hold on the page fragments, while the viewPage
        // field itself stays set.
        viewPage?.adapter = null
        super.onDestroy()
    }
    override fun gotoApps() {
        viewPage?.run {
            // Index 2 is StyleApps in this three-page list, and the check skips the jump when it
            // is already shown.
            if(currentItem!=2)setCurrentItem(2, false)
        }
    }
    override fun onClick(v: View?) {
    }
}
