// Stand-in for the maker's syu.recyclerview library (JLinearLayoutManager): a vertical LinearLayoutManager.
package syu.recyclerview.layoutmanager

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

open class JLinearLayoutManager(context: Context) : LinearLayoutManager(context)
