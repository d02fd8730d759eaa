/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A small replacement written for this app: only the members the statistics screen calls, with the
 * library's real names and signatures, drawing plain pie and line charts.
 */
package com.github.mikephil.charting.interfaces.datasets;

/** What a line chart reads of each of its lines. */
public interface ILineDataSet {
    int getEntryCount();

    float getLineWidth();

    boolean isDrawFilledEnabled();
}
