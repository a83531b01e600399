// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// Holds the paint LineChart strokes its lines with; a shader set on it (the app sets a gradient) colours them.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

public class LineChartRenderer {
    private final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer() { mRenderPaint.setStyle(Paint.Style.STROKE); }

    public Paint getPaintRender() { return mRenderPaint; }
}
