// Stand-in for the maker's syu.recyclerview library (JGridLayoutManager): a vertical GridLayoutManager.
package syu.recyclerview.layoutmanager

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

open class JGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
