// Stand-in for MPAndroidChart (com.github.mikephil.charting): the list of data set colours and
// labels drawn at the top of the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
