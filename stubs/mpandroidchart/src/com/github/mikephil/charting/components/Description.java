// Stand-in for MPAndroidChart v3.0.x com.github.mikephil.charting.components.Description (not drawn).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
