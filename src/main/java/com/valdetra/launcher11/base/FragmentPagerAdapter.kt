/*
 * Serves a fixed list of fragments to a ViewPager2, one page per list entry, handing back the same
 * instances instead of building new ones.
 */
package com.valdetra.launcher11.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentPagerAdapter(
    private val mFragments: List<Fragment>,
    fragmentActivity: FragmentActivity
) : FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount(): Int {
        return mFragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return mFragments[position]
    }

    /**
     * Lookup with a bounds check: any index outside the list, such as -1 or size, returns null
     * instead of throwing.
     */
    fun getFragment(index: Int): Fragment? {
        return if (index in mFragments.indices) {
            mFragments[index]
        } else null
    }
}
