package com.valdetra.launcher11.style

import com.valdetra.launcher11.R
import com.valdetra.launcher11.base.ExpandModel
import syu.base.BaseFragment

/**
 * An expanded media view (MediaExpand). [close] swaps it back for the card of the current
 * [mediaType], kept in [mCards].
 */
open class ExpandFragment(layoutId: Int) : BaseFragment(layoutId), ExpandModel {
    open var mediaType: Int = 0
    override var isExpand: Boolean = false
    val mCards: MutableMap<Int, CardFragment> = HashMap()

    override fun close() {
        isExpand = false
        cardFragment()?.let { startFragmentWithAnimator(this, it, R.anim.fade_enter, R.anim.fade_exit) }
    }

    override fun cardFragment(): CardFragment? = mCards[mediaType]
}
