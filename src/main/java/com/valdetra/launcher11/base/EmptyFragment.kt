/*
 * Blank fragment with one shared instance, used to fill a slot that shows nothing.
 */
package com.valdetra.launcher11.base

import syu.base.BaseFragment

class EmptyFragment : BaseFragment() {
    companion object {
        val me: EmptyFragment = EmptyFragment()
    }
}
