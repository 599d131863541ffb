// Stand-in for MPAndroidChart (not served by Maven Central): settings shared by both axes. Written
// for this project; see README.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase {

    private int textColor = Color.BLACK;
    private boolean enabled = true;
    private float granularity = 1f;
    private float axisMinimum;
    private float axisMaximum;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /**
     * Only stores the value here; MPAndroidChart also marks the minimum as custom, so the axis
     * stops deriving it from the data.
     */
    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }
}
