// Stand-in for MPAndroidChart (com.github.mikephil.charting): a chart's description; the stand-in
// chart draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
