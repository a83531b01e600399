package com.valdetra.launcher11.style

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.R
import qin.skin.SkinCore

/** The rows of StyleExtra: icon, the app's name and its status line; a tap runs the row's action. */
class FuncItemAdapter(private val context: Context) : RecyclerView.Adapter<FuncItemAdapter.Holder>() {
    var mFuncs: MutableList<Func>? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.func_icon)
        val title: TextView = view.findViewById(R.id.func_title)
        val msg: TextView = view.findViewById(R.id.func_msg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.func_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val func = mFuncs!![position]
        holder.icon.setImageDrawable(
            SkinCore.skinCore().skinDelegate.getDrawable(func.skinName, "drawable")
                ?: context.getDrawable(func.defIcon)
        )
        holder.title.text = label(func.pkg)
        holder.msg.text = func.msgSpan ?: func.msg
        holder.itemView.setOnClickListener { func.action.accept(it) }
    }

    override fun getItemCount(): Int = mFuncs?.size ?: 0

    private fun label(pkg: String): CharSequence {
        val pm = context.packageManager
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            pkg
        }
    }
}
