// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// A small line chart View: it maps its data between the x extent of the data and the left axis bounds
// (mAxisMinimum..mAxisMaximum) inside contentRect, fills under each line (fill drawable clipped to the area,
// else the line colour), strokes the line with the renderer's paint, and draws the left axis labels, grid lines
// and axis line, and the x axis line. No touch, scaling, values, legend or description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;

import java.util.List;
import java.util.Locale;

public class LineChart extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    /**
     * This stub holds the right axis but never draws it, while MPAndroidChart draws the right axis
     * when it is enabled, as it is by default.
     */
    private final YAxis mAxisRight = new YAxis();
    private final LineChartRenderer mRenderer = new LineChartRenderer();
    private final RectF mContentRect = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private boolean mTouchEnabled = true, mScaleEnabled = true; // kept only: this stand-in handles no touch

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public LineChartRenderer getRenderer() { return mRenderer; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }
    public LineData getData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /** The area the data is drawn in (view minus padding and axis label space); valid after layout. */
    public RectF getContentRect() {
        calculateOffsets();
        return mContentRect;
    }

    private String label(float v) { return String.format(Locale.US, "%.0f", v); }

    private float[] yRange() {
        float[] b = mData == null ? null : mData.getBounds();
        float min = mAxisLeft.mAxisMinimum;
        // The minimum is always mAxisMinimum (0 unless set), and a maximum left at or below it
        // becomes the data's maximum without padding. MPAndroidChart instead derives an unset
        // minimum from the data and adds 10% space at the top and bottom: for y values from 20 to
        // 70 this stub spans 0..70, while the library spans 15..75.
        float max = mAxisLeft.mAxisMaximum > min ? mAxisLeft.mAxisMaximum : (b != null && b[3] > min ? b[3] : min + 1f);
        return new float[]{min, max};
    }

    private void calculateOffsets() {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        if (mAxisLeft.isEnabled()) {
            mPaint.setTextSize(mAxisLeft.getTextSize());
            float[] r = yRange();
            left += Math.max(mPaint.measureText(label(r[0])), mPaint.measureText(label(r[1]))) + 10f;
            top += mAxisLeft.getTextSize() / 2f;
            bottom -= mAxisLeft.getTextSize() / 2f;
        }
        mContentRect.set(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateOffsets();
        RectF c = mContentRect;
        if (c.width() <= 0 || c.height() <= 0) return;
        float[] y = yRange();
        float[] b = mData == null ? null : mData.getBounds();
        float xMin = b == null ? 0f : b[0];
        float xSpan = b == null || b[1] <= b[0] ? 1f : b[1] - b[0];
        float ySpan = y[1] - y[0];

        if (mAxisLeft.isEnabled()) {
            int count = mAxisLeft.getLabelCount();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            mPaint.setTextSize(mAxisLeft.getTextSize());
            for (int i = 0; i < count; i++) {
                float v = y[0] + ySpan * i / (count - 1);
                float py = c.bottom - c.height() * i / (count - 1);
                if (mAxisLeft.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.argb(90, 160, 160, 160));
                    canvas.drawLine(c.left, py, c.right, py, mPaint);
                }
                mPaint.setColor(mAxisLeft.getTextColor());
                canvas.drawText(label(v), c.left - 5f, py + mAxisLeft.getTextSize() / 3f, mPaint);
            }
            if (mAxisLeft.isDrawAxisLineEnabled()) {
                mPaint.setColor(mAxisLeft.getAxisLineColor());
                canvas.drawLine(c.left, c.top, c.left, c.bottom, mPaint);
            }
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            float py = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? c.bottom : c.top;
            mPaint.setColor(mXAxis.getAxisLineColor());
            canvas.drawLine(c.left, py, c.right, py, mPaint);
        }
        if (mData == null) return;

        canvas.save();
        canvas.clipRect(c);
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) continue;
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float px = c.left + (e.getX() - xMin) / xSpan * c.width();
                float py = c.bottom - (e.getY() - y[0]) / ySpan * c.height();
                if (i == 0) line.moveTo(px, py);
                else line.lineTo(px, py);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(c.left + (entries.get(entries.size() - 1).getX() - xMin) / xSpan * c.width(), c.bottom);
                fill.lineTo(c.left + (entries.get(0).getX() - xMin) / xSpan * c.width(), c.bottom);
                fill.close();
                Drawable d = set.getFillDrawable();
                if (d != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    d.setBounds((int) c.left, (int) c.top, (int) c.right, (int) c.bottom);
                    d.draw(canvas);
                    canvas.restore();
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor());
                    // Without a fill drawable, this stub fills with the line colour at a third of
                    // its alpha (85 for an opaque colour). MPAndroidChart fills with the data
                    // set's separate fill colour and fill alpha.
                    mPaint.setAlpha(Color.alpha(set.getColor()) / 3);
                    canvas.drawPath(fill, mPaint);
                }
            }
            Paint p = mRenderer.getPaintRender();
            p.setColor(set.getColor());
            p.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(line, p);
        }
        canvas.restore();
    }
}
