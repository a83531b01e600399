// Stand-in for the maker's qin.widgets library (Meter): a gauge view; its RoundLevelAdapter draws the gauge
// image for the current tick (updateTick).
package qin.widgets.meter

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import qin.widgets.meter.adapter.RoundLevelAdapter

class Meter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var adapter: RoundLevelAdapter? = null

    var tick = 0
        private set

    fun setAdapter(adapter: RoundLevelAdapter) {
        this.adapter = adapter
        requestLayout()
        invalidate()
    }

    fun updateTick(tick: Int) {
        if (this.tick == tick) return
        this.tick = tick
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = (adapter?.bitmap?.width ?: 0) + paddingLeft + paddingRight
        val h = (adapter?.bitmap?.height ?: 0) + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val a = adapter ?: return
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        a.draw(canvas, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, tick)
        canvas.restore()
    }
}
