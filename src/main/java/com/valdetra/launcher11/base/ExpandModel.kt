/*
 * Contract for an expanded view: track expanded state, close it, and reach its card.
 */
package com.valdetra.launcher11.base

import com.valdetra.launcher11.style.CardFragment

/**
 * 用于标记可展开界面
 */
public interface ExpandModel {
    var isExpand: Boolean

    fun close()

    fun cardFragment(): CardFragment?
}
