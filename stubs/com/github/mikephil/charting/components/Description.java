// Stand-in for MPAndroidChart (not served by Maven Central): the chart's description text. Written
// for this project; see README.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Description {

    private String text = "";
    private int textColor = Color.BLACK;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
