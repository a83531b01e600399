/*
 * Fragment that only inflates the date_time_text layout and adds no logic.
 */
package com.valdetra.launcher11.base

import com.valdetra.launcher11.R

import syu.base.BaseFragment

class DateTimeCard   : BaseFragment(R.layout.date_time_text) {

}
