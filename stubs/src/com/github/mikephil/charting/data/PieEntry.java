/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.data;

/** One slice of a pie: its value (kept as y) and its label. */
public class PieEntry extends Entry {
    private String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public float getValue() { return getY(); }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
