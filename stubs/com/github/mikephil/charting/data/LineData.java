// Stand-in for the chart library's chart data (a renderer, not served): one line.
package com.github.mikephil.charting.data;

public class LineData {

    private final LineDataSet dataSet;

    public LineData(LineDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public LineDataSet getDataSetByIndex(int index) {
        // Any index gives the one set here, whereas MPAndroidChart returns null for an index out
        // of range.
        return dataSet;
    }
}
