/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** The slices of a pie chart with the gap between them and the shift of a selected slice. */
public class PieDataSet extends DataSet<PieEntry> {
    private float sliceSpace = 0f;
    private float selectionShift = 18f;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    public float getSliceSpace() { return sliceSpace; }
    public void setSliceSpace(float spaceDp) { sliceSpace = Math.max(0f, Math.min(20f, spaceDp)); }
    public float getSelectionShift() { return selectionShift; }
    public void setSelectionShift(float shift) { selectionShift = shift; }
}
