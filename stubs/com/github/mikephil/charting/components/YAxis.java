// Stand-in for MPAndroidChart (not served by Maven Central): a y axis. Written for this project;
// see README.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
