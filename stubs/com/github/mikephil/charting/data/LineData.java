// Stand-in for MPAndroidChart (not served by Maven Central): the chart's data sets and their y
// range. Written for this project; see README.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets;
    private float yMin;
    private float yMax;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
        notifyDataChanged();
    }

    public LineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    // Recomputes the y range over every entry; 0..0 when there are none.
    public void notifyDataChanged() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float y = set.getEntryForIndex(i).getY();
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        yMin = min <= max ? min : 0f;
        yMax = min <= max ? max : 0f;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
