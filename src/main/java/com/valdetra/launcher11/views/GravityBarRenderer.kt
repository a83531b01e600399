package com.valdetra.launcher11.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import java.util.Random

/**
 * Draws the bars of a VisualzerView: [barCount] bars of [barWidth] px, [barGap] px apart. A new
 * level throws every bar up (to a varied share of the level); then the bars fall, accelerating with
 * [gravity], else at a steady pace. [showPeaks] draws a cap that holds each bar's top and then sinks;
 * [mirror] grows the bars from the middle up and down; [gradient] colours them green to red by height.
 */
class GravityBarRenderer(
    private val barWidth: Int,
    private val barGap: Int,
    private val barCount: Int,
    private val gravity: Boolean,
    private val showPeaks: Boolean,
    private val mirror: Boolean,
    private val gradient: Boolean
) {
    private val heights = FloatArray(barCount)
    private val speeds = FloatArray(barCount)
    private val peaks = FloatArray(barCount)
    private val random = Random(barCount.toLong())
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GREEN }
    private val peakPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var shaderHeight = 0

    /** A new level, 0..1. */
    fun push(level: Float) {
        val l = level.coerceIn(0f, 1f)
        for (i in 0 until barCount) {
            val h = l * (0.4f + 0.6f * random.nextFloat())
            if (h > heights[i]) {
                heights[i] = h
                speeds[i] = 0f
            }
            if (heights[i] > peaks[i]) peaks[i] = heights[i]
        }
    }

    /** Lets the bars fall one frame; true while any bar or peak is still up. */
    fun step(): Boolean {
        var moving = false
        for (i in 0 until barCount) {
            speeds[i] = if (gravity) speeds[i] + FALL_ACCELERATION else FALL_STEP
            heights[i] = (heights[i] - speeds[i]).coerceAtLeast(0f)
            peaks[i] = if (showPeaks) (peaks[i] - PEAK_FALL).coerceAtLeast(heights[i]) else heights[i]
            if (heights[i] > 0f || peaks[i] > 0f) moving = true
        }
        return moving
    }

    fun draw(canvas: Canvas, width: Int, height: Int) {
        val span = if (mirror) height / 2f else height.toFloat()
        if (gradient && shaderHeight != height) {
            shaderHeight = height
            barPaint.shader = LinearGradient(
                0f, span, 0f, 0f, intArrayOf(Color.GREEN, Color.YELLOW, Color.RED), null, Shader.TileMode.MIRROR
            )
        }
        val step = barWidth + barGap
        val left0 = (width - barCount * step + barGap) / 2f
        for (i in 0 until barCount) {
            val left = left0 + i * step
            val right = left + barWidth
            val h = heights[i] * span
            canvas.drawRect(left, span - h, right, span, barPaint)
            if (mirror) canvas.drawRect(left, span, right, span + h, barPaint)
            if (showPeaks && peaks[i] > 0f) {
                val top = span - peaks[i] * span
                canvas.drawRect(left, top - barGap, right, top, peakPaint)
            }
        }
    }

    private companion object {
        const val FALL_ACCELERATION = 0.003f
        const val FALL_STEP = 0.02f
        const val PEAK_FALL = 0.008f
    }
}
