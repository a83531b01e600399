// Stand-in for the 3D vehicle scene of the HMI app (com.valdetra.hmi): a placeholder, not a renderer. It
// draws one plain solid shape of the vehicle seen from above, in the last colour posted under
// HMIState.COLOR, marks each open door beside it, and writes the posted speed and unit below it. HmiApp
// redraws it whenever a value is posted to EventManager.
package com.valdetra.hmi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class HmiSceneView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val body = RectF()

    init {
        setBackgroundColor(Color.rgb(16, 16, 20))
    }

    override fun onDraw(canvas: Canvas) {
        val events = EventManager.manager
        val h = height * 0.7f
        val w = h * 0.45f
        body.set((width - w) / 2, height * 0.06f, (width + w) / 2, height * 0.06f + h)
        paint.style = Paint.Style.FILL
        paint.color = events?.get(HMIState.COLOR.value) as? Int ?: Color.GRAY
        canvas.drawRoundRect(body, w / 4, w / 4, paint)
        // an outline, so a dark colour still shows on the dark ground
        paint.style = Paint.Style.STROKE
        paint.color = Color.LTGRAY
        canvas.drawRoundRect(body, w / 4, w / 4, paint)
        // door 0 front-left, 1 front-right, 2 rear-left, 3 rear-right: an open door stands out in amber
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(255, 179, 0)
        for (door in 0..3) {
            if (events?.isDoorOpen(door) != true) continue
            val top = body.top + h * (if (door < 2) 0.3f else 0.55f)
            val left = if (door % 2 == 0) body.left - w * 0.35f else body.right
            canvas.drawRect(left, top, left + w * 0.35f, top + h * 0.15f, paint)
        }
        val speed = events?.get(HMIState.SPEED.value) as? Float ?: return
        paint.color = Color.WHITE
        paint.textSize = height * 0.08f
        canvas.drawText("${speed.toInt()} ${events[HMIState.SPEED_UNIT.value] ?: ""}", width / 2f, height * 0.94f, paint)
    }
}
