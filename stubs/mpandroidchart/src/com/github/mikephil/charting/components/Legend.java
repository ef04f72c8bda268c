// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.components.Legend (not drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
