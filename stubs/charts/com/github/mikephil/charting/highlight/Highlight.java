// Stand-in for the chart library's Highlight (a selected entry); the stand-in chart selects nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
