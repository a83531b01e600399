// Stand-in for the maker's qin.widgets library (NumberView): a view showing one digit as a drawable. The
// drawable comes from the getter the caller passes, asked for the digit and the name prefix PREFIX (the skin
// holds drawables PREFIX + digit, e.g. "style_negative_number_7"). It is drawn centred, keeping its aspect.
package qin.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt

class NumberView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var drawable: Drawable? = null

    /** The digit shown, or -1 before the first setNumberDrawable. */
    var digit = -1
        private set

    fun setNumberDrawable(digit: Int, getter: (Int, String) -> Drawable) {
        val d = getter(digit, PREFIX)
        val old = drawable
        this.digit = digit
        drawable = d
        if (old == null || old.intrinsicWidth != d.intrinsicWidth || old.intrinsicHeight != d.intrinsicHeight) requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = drawable
        val w = (d?.intrinsicWidth ?: 0).coerceAtLeast(0) + paddingLeft + paddingRight
        val h = (d?.intrinsicHeight ?: 0).coerceAtLeast(0) + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val d = drawable ?: return
        val cw = width - paddingLeft - paddingRight
        val ch = height - paddingTop - paddingBottom
        val iw = d.intrinsicWidth
        val ih = d.intrinsicHeight
        val scale = if (iw > 0 && ih > 0) min(cw.toFloat() / iw, ch.toFloat() / ih) else 0f
        val dw = if (scale > 0) (iw * scale).roundToInt() else cw
        val dh = if (scale > 0) (ih * scale).roundToInt() else ch
        val left = paddingLeft + (cw - dw) / 2
        val top = paddingTop + (ch - dh) / 2
        d.setBounds(left, top, left + dw, top + dh)
        d.draw(canvas)
    }

    companion object {
        const val PREFIX = "style_negative_number_"
    }
}
