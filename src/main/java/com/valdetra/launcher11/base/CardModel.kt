/*
 * Contract for an expandable card: trigger its expansion and supply the fragment shown when
 * expanded.
 */
package com.valdetra.launcher11.base

import com.valdetra.launcher11.style.ExpandFragment

/**
 * 可以展开的小组件模型
 */
interface CardModel {
    fun expand()

    fun expandFragment(): ExpandFragment
}
