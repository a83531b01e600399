/*
 * Shows style settings whose state lives in an AppViewModel taken from the application-wide view
 * model provider, the same provider StyleWebHmi reads its vehicle color from. A switch reads and
 * writes the trip auto-pager flag, and a click on the title opens whatever fragment was assigned
 * to the fragment field. The vehicle color LiveData repaints a button's background each time it
 * changes, and tapping that button opens a ColorPicker dialog.
 */
package com.valdetra.launcher11.style

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.utils.BitmapUtils
import syu.base.BaseFragment

class StyleSettings : BaseFragment(R.layout.auto_style_host_info_settings) {
    /**
     * Target opened from the title click; while it is null the click does nothing.
     */
    var fragment: Fragment? = null
    var mVehicleColor: ImageButton? = null
    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider()
            .get(AppViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Switch>(R.id.style_settings_auto)?.apply {
            // Only an explicit false leaves the switch off, so a flag that has no value yet shows
            // as on.
            isChecked = appModel.mTripAutoPager.value != false
            // postValue hands the change to the main thread, so the flag's value updates later,
            // not inside this callback.
            setOnCheckedChangeListener { _, isChecked ->
                appModel.mTripAutoPager.postValue(isChecked)
            }
        }
        view.findViewById<View>(R.id.style_settings_title)
            .setOnClickListener {
                fragment?.apply {
                    startFragmentWithAnimator(
                        this@StyleSettings,
                        this,
                        R.anim.fade_enter,
                        R.anim.fade_exit
                    )
                }
            }

        mVehicleColor = view.findViewById(R.id.vehicle_color_tv)
        // Bound to the view lifecycle, so the observer is dropped with the view and receives the
        // current color again when the view is recreated.
        appModel.mVehicleColor.observe(viewLifecycleOwner) {
            // Dimensions are read as float pixels on every color change, so they follow the
            // current configuration.
            val width = resources.getDimension(R.dimen.vechicle_color_h)
            val height = resources.getDimension(R.dimen.vechicle_color_v)
            val fillet = resources.getDimension(R.dimen.card_layout_cardCornerRadius)
            // A bitmap of the button's size in the new color is built first, then filletBitmap is
            // applied with the card corner radius and the result becomes the background.
            val bitmap = BitmapUtils.createColorBitmap(
                width,
                height,
                it
            )
            mVehicleColor?.background = BitmapDrawable(
                BitmapUtils.filletBitmap(
                    bitmap,
                    width,
                    height,
                    fillet
                )
            )
        }
        mVehicleColor?.setOnClickListener {
            showChooseColorDialog()
        }
    }


    fun showChooseColorDialog() {
        // The picker's result callback is not used here.
        val colorPicker: ColorPicker = ColorPicker { _ -> }
        colorPicker.show(requireActivity().supportFragmentManager, "Confirm")
    }
}
