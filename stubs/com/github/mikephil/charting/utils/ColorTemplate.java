// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// The library's named colours; here the one the app uses.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {
    private ColorTemplate() {}

    public static int getHoloBlue() { return Color.rgb(51, 181, 229); }
}
