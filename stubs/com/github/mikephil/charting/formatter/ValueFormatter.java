// Stand-in for MPAndroidChart (not served by Maven Central): turns an axis value into text. Written
// for this project; see README.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
