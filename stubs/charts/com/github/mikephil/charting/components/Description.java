// Stand-in for the chart library's Description; the stand-in chart draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
