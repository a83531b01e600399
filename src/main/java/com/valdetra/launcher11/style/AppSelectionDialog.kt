/*
 * Shows a four-column grid of the installed apps, read once from LauncherModel when the view is
 * created, so apps installed while the dialog is open do not appear. Tapping a cell passes that
 * app to the callback and dismisses the dialog.
 */
package com.valdetra.launcher11.style

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.LauncherConstant
import com.valdetra.launcher11.R
import com.valdetra.launcher11.apps.AppMetaData

/**
 * Lists the installed apps to pick one; the pick goes to [callback] and the dialog closes. With
 * [pipOnly] the apps that cannot run in the pip window (LauncherConstant.pipfilter) are left out.
 */
class AppSelectionDialog(
    private val callback: (AppMetaData) -> Unit = {},
    private val pipOnly: Boolean = false
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost its callback, so it is not shown again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_app_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getApps returns the shared cache; filter builds a new list, so the cache is not changed.
        // Without pipOnly every app passes.
        val apps = LauncherApplication.me.mLauncherModel.apps.filter {
            !pipOnly || it.componentName.packageName !in LauncherConstant.pipfilter
        }
        view.findViewById<RecyclerView>(R.id.app_selection_list).apply {
            layoutManager = GridLayoutManager(requireContext(), 4)
            adapter = AppsAdapter(apps)
        }
    }

    private inner class AppsAdapter(val apps: List<AppMetaData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A single view type; cells reuse the drawer's recent_app_item layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.recent_app_item, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val app = apps[position]
            holder.itemView.findViewById<ImageView>(R.id.app_icon).setImageDrawable(app.mIcon)
            // A layout without app_name is tolerated; app_icon must exist.
            holder.itemView.findViewById<TextView>(R.id.app_name)?.text = app.mDisplayName
            // The listener is set on each bind, so a recycled cell reports the app it shows now.
            holder.itemView.setOnClickListener {
                // The callback runs before dismiss, while the dialog is still attached.
                callback(app)
                dismiss()
            }
        }

        override fun getItemCount(): Int = apps.size
    }
}
