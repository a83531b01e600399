/*
 * Home page fragment that pads itself below the status bar when there is no sidebar and opens the
 * wallpaper activity on long press. When the vehicle_in_home flag is false, it places a single
 * StyleHmi scene into its 3D widget container on each resume.
 */
package com.valdetra.launcher11.style

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.Utils
import syu.base.BaseFragment

class StyleHome02 : BaseFragment(R.layout.auto_style_host_home_sub) {

    /**
     * Created once on first use, so every resume places the same scene instance.
     */
    private val styleVehicle by lazy { StyleHmi() }

    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            // Top padding comes from a system property, falling back to 60 when it gives no value.
            val statusBarHeight = Utils.getPropForInt("sys.lsec.status_bar_height", 60)
            view.setPadding(
                view.paddingLeft, statusBarHeight, view.paddingRight, view.paddingBottom
            )
        }
        view.setOnLongClickListener {
            (requireActivity() as? MainActivity)?.startWallpaperActivity()
            true
        }
    }

    fun enableVehicle(enable: Boolean) {
    }

    override fun onResume() {
        if (!resources.getBoolean(R.bool.vehicle_in_home))
            // launchWhenStarted holds the replacement until the view lifecycle is at least
            // STARTED.
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                replayContent(R.id.model_3d_widget, styleVehicle)
            }
        super.onResume()
    }
}
