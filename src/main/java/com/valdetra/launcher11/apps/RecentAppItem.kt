package com.valdetra.launcher11.apps

import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.R
import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

/** An app cell of the app drawers: icon and name; a tap starts the app. */
class RecentAppItem : Node<AppMetaData>() {
    override fun getViewType(): Int = R.layout.recent_app_item

    override fun onBindViewHolder(holder: ViewHolder) {
        holder.setImageView(R.id.app_icon, data?.mIcon)
        holder.setTextView(R.id.app_name, data?.mDisplayName ?: "")
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.mLaunchCallback?.accept(holder.itemView)
    }
}
