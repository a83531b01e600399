// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// A vertical axis; LineChart draws the left one (labels, grid lines, axis line).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {}
