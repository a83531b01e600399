// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// The data sets a LineChart shows, with their x/y extent.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> mDataSets;

    public LineData(LineDataSet... dataSets) { mDataSets = new ArrayList<>(Arrays.asList(dataSets)); }

    public List<LineDataSet> getDataSets() { return mDataSets; }

    /** {xMin, xMax, yMin, yMax} over every entry, or null without entries. */
    public float[] getBounds() {
        float[] b = null;
        for (LineDataSet set : mDataSets) {
            for (Entry e : set.getEntries()) {
                if (b == null) b = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b;
    }
}
