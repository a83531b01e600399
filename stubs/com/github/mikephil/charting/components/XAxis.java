// Stand-in for MPAndroidChart (com.github.mikephil.charting, published only on JitPack, which is not reachable here).
// The horizontal axis: its position (only its axis line is drawn, at that edge).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public XAxisPosition getPosition() { return mPosition; }
    public void setPosition(XAxisPosition position) { mPosition = position; }
}
