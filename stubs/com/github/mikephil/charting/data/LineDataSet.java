// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// The points of one line with how LineChart draws them: line colour, fill (drawable, else the line colour) and
// the flags the app sets. Values, circles and highlights are never drawn by this stand-in.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    public enum Mode { LINEAR }

    private final List<Entry> mEntries;
    private final String mLabel;
    private Mode mMode = Mode.LINEAR;
    private int mColor = Color.rgb(140, 234, 255);
    private Drawable mFillDrawable;
    private boolean mDrawFilled, mDrawValues = true, mDrawCircles = true, mDrawCircleHole = true, mDrawHighlight = true;
    private float mLineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
        mLabel = label;
    }

    public List<Entry> getEntries() { return mEntries; }
    public String getLabel() { return mLabel; }
    public Mode getMode() { return mMode; }
    public void setMode(Mode mode) { mMode = mode; }
    public int getColor() { return mColor; }
    public void setColor(int color) { mColor = color; }
    public Drawable getFillDrawable() { return mFillDrawable; }
    public void setFillDrawable(Drawable drawable) { mFillDrawable = drawable; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
    public boolean isDrawFilledEnabled() { return mDrawFilled; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
    public void setDrawHighlightIndicators(boolean enabled) { mDrawHighlight = enabled; }
    public float getLineWidth() { return mLineWidth; }
}
