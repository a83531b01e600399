/*
 * Declares a fragment with no members of its own, using BaseFragment's no-argument constructor.
 */
package com.valdetra.launcher11.bt

import syu.base.BaseFragment

class Dialler : BaseFragment()
