// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// The chart's description text; here only its enabled flag (nothing is drawn for it).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {}
