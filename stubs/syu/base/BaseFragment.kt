// Stand-in for the maker's syu.base library (BaseFragment): an androidx Fragment with an optional layout,
// a main-looper Handler (mh), Back handling, and child-fragment swaps.
package syu.base

import android.os.Handler
import android.os.Looper
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

open class BaseFragment(@LayoutRes layoutId: Int = 0) : Fragment(layoutId) {
    private val uiHandler = Handler(Looper.getMainLooper())

    val mh: Handler? get() = uiHandler

    /** Returns true when this fragment consumed Back. */
    open fun onBackPressed(): Boolean = false

    /** Shows [fragment] in [containerId] of the child fragments unless that instance is already shown there. */
    fun replayContent(containerId: Int, fragment: Fragment, enter: Int = 0, exit: Int = 0) {
        if (currentShowFragment(childFragmentManager, containerId) === fragment) return
        replaceContent(containerId, fragment, enter, exit)
    }

    /** Replaces whatever [containerId] of the child fragments holds with [fragment] (shown even if it was hidden). */
    fun replaceContent(containerId: Int, fragment: Fragment, enter: Int, exit: Int) {
        swap(childFragmentManager, containerId, fragment, enter, exit)
    }

    /** The last added, not hidden fragment of [containerId] in [fragmentManager], or null. */
    fun currentShowFragment(fragmentManager: FragmentManager, containerId: Int): Fragment? =
        fragmentManager.fragments.lastOrNull { it.id == containerId && !it.isHidden }

    /** Puts [to] in place of [from], in from's container of from's fragment manager. */
    fun startFragmentWithAnimator(from: Fragment, to: Fragment, enter: Int, exit: Int) {
        swap(from.parentFragmentManager, from.id, to, enter, exit)
    }

    override fun onDestroy() {
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun swap(fm: FragmentManager, containerId: Int, fragment: Fragment, enter: Int, exit: Int) {
        // replace keeps an instance that is already in the container (so a repeated swap is harmless); show un-hides it
        fm.beginTransaction()
            .setCustomAnimations(enter, exit)
            .replace(containerId, fragment)
            .show(fragment)
            .commitAllowingStateLoss()
    }
}
