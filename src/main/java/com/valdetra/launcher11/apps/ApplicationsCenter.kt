package com.valdetra.launcher11.apps

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.LauncherModel
import com.valdetra.launcher11.R
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JGridLayoutManager

/**
 * The app drawer: a grid of every launchable app, updated when packages are installed or removed.
 * Page 2 of Host; StyleApps is the same drawer for the wide screens.
 */
open class ApplicationsCenter : BaseFragment(R.layout.apps_page), LauncherModel.OnAppsChangedListener {
    protected open val spanCount = 5
    private val appsAdapter = NodeAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.apps_list).apply {
            layoutManager = JGridLayoutManager(requireContext(), spanCount)
            adapter = appsAdapter
        }
        LauncherApplication.me.mLauncherModel.registerOnAppsChangedListenerForAllApps(this)
    }

    override fun onDestroyView() {
        LauncherApplication.me.mLauncherModel.unregisterOnAppsChangedListenerForAllApps(this)
        super.onDestroyView()
    }

    override fun onChanged(apps: List<AppMetaData>) {
        appsAdapter.replace(Node.createNodesWithAdapter(apps, RecentAppItem::class.java, appsAdapter))
    }
}
