package com.valdetra.launcher11.style

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.valdetra.launcher11.AppViewModel
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R

/**
 * Picks the vehicle colour from a few swatches. The pick is stored in AppViewModel.mVehicleColor
 * (which keeps it) and handed to [callback].
 */
class ColorPicker(private val callback: (Int) -> Unit = {}) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created dialog has lost its callback, so it is not shown again.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_color_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val swatches = view.findViewById<LinearLayout>(R.id.color_picker_swatches)
        val size = (56 * resources.displayMetrics.density).toInt()
        COLORS.forEach { color ->
            swatches.addView(View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 4 }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                    setStroke(2, Color.GRAY)
                }
                setOnClickListener { pick(color) }
            })
        }
    }

    private fun pick(color: Int) {
        LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java].mVehicleColor.value = color
        callback(color)
        dismiss()
    }

    companion object {
        private val COLORS = intArrayOf(
            Color.WHITE, Color.BLACK, 0xFFB0B4B8.toInt(), 0xFFC62828.toInt(), 0xFF1565C0.toInt(), 0xFF2E7D32.toInt()
        )
    }
}
