/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: grid line look, label count and the formatter of its labels. */
public abstract class AxisBase extends ComponentBase {
    private int gridColor = Color.GRAY;
    private float gridDashLength = 0f;
    private float gridDashSpace = 0f;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private ValueFormatter valueFormatter;

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashLength = lineLength;
        gridDashSpace = spaceLength;
    }

    public boolean isGridDashedLineEnabled() { return gridDashLength > 0f; }
    public float getGridDashLength() { return gridDashLength; }
    public float getGridDashSpace() { return gridDashSpace; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }

    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    public int getLabelCount() { return labelCount; }
    public boolean isForceLabelsEnabled() { return forceLabels; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
}
