package com.valdetra.launcher11.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/** Level meter of the negative screen: each level throws the bars up; the renderer lets them fall. */
class VisualzerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var renderer: GravityBarRenderer? = null

    fun setRenderer(renderer: GravityBarRenderer) {
        this.renderer = renderer
        invalidate()
    }

    /** A new level, 0..1. */
    fun update(level: Float) {
        renderer?.push(level)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = renderer ?: return
        val moving = r.step()
        r.draw(canvas, width, height)
        if (moving) postInvalidateOnAnimation()
    }
}
