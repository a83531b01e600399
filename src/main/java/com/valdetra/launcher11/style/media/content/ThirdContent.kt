/*
 * Declares a fragment that adds nothing to BaseFragment.
 */
package com.valdetra.launcher11.style.media.content

import syu.base.BaseFragment

class ThirdContent : BaseFragment()
