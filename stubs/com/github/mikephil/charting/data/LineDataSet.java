// Stand-in for the chart library's line (a renderer, not served): its points and its colour.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {

    private final List<Entry> entries;
    /**
     * Starts at 0, a transparent colour, whereas MPAndroidChart gives a data set a visible default
     * colour.
     */
    private int color;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
