// Stand-in for the maker's qin.widgets library (RoundLevelAdapter): draws a round gauge image for a tick
// value. The scale runs clockwise over SWEEP_ANGLE degrees from START_ANGLE (135°, bottom left, Canvas angles)
// to bottom right, for ticks 0..MAX_TICK (240 000 = 240 km/h × 1000).
// level = true: the bitmap is the fully lit ring; only the wedge from the start to the tick is shown.
// level = false: the bitmap is a pointer drawn pointing straight up (mid scale); it is turned about the
// centre to the tick's angle.
package qin.widgets.meter.adapter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.hypot

class RoundLevelAdapter(val level: Boolean, val bitmap: Bitmap) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()
    private val oval = RectF()
    private val path = Path()

    /** Degrees from the start of the scale for [tick]. */
    fun angleOf(tick: Int): Float = SWEEP_ANGLE * tick.coerceIn(0, MAX_TICK) / MAX_TICK

    fun draw(canvas: Canvas, width: Int, height: Int, tick: Int) {
        val cx = width / 2f
        val cy = height / 2f
        val angle = angleOf(tick)
        dst.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.save()
        if (level) {
            if (angle <= 0f) {
                canvas.restore()
                return
            }
            val r = hypot(width.toFloat(), height.toFloat())
            oval.set(cx - r, cy - r, cx + r, cy + r)
            path.reset()
            path.moveTo(cx, cy)
            path.arcTo(oval, START_ANGLE, angle)
            path.close()
            canvas.clipPath(path)
        } else {
            canvas.rotate(angle - SWEEP_ANGLE / 2, cx, cy)
        }
        canvas.drawBitmap(bitmap, null, dst, paint)
        canvas.restore()
    }

    companion object {
        const val MAX_TICK = 240_000
        const val START_ANGLE = 135f
        const val SWEEP_ANGLE = 270f
    }
}
