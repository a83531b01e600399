package com.valdetra.launcher11.style

import androidx.recyclerview.widget.DiffUtil

/** Diff of two row lists of StyleExtra: a row is its package. */
class FuncDiffAdapter(private val oldFuncs: List<Func>?, private val newFuncs: List<Func>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldFuncs?.size ?: 0

    override fun getNewListSize(): Int = newFuncs.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldFuncs!![oldItemPosition].pkg == newFuncs[newItemPosition].pkg

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldFuncs!![oldItemPosition]
        val new = newFuncs[newItemPosition]
        return old.msg == new.msg && old.msgSpan == new.msgSpan
    }
}
