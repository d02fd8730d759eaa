/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.components;

/** The left or right y axis of a line chart. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency axisDependency;

    public YAxis(AxisDependency position) { axisDependency = position; }

    public AxisDependency getAxisDependency() { return axisDependency; }
}
