// Stand-in for the embedded-task library's (com.valdetra.embed) task view, which shows another app's
// task surface inside the launcher. Here it only draws the hosted app's icon, centred and sized by the
// scaling factor, as a placeholder for that app's window.
package com.valdetra.embed

import android.content.ComponentName
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class EmbeddedTaskView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var scalingFactor = 1f
    private var icon: Drawable? = null

    var task: ComponentName? = null
        set(value) {
            field = value
            icon = value?.let { runCatching { context.packageManager.getActivityIcon(it) }.getOrNull() }
            invalidate()
        }

    fun setScalingFactor(factor: Float) {
        scalingFactor = factor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = icon ?: return
        val size = (minOf(width, height) / 3 * scalingFactor).toInt()
        d.setBounds((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        d.draw(canvas)
    }
}
