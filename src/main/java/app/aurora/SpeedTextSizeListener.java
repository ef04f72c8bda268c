/*
 * Sizes a gauge's speed and unit text to its laid-out width, capped by fixed sp sizes scaled for
 * density and font scale. Speed text is hidden on the owner's main gauge.
 */
package app.aurora;

import android.view.View;

import com.github.anastr.speedviewlib.Gauge;

public final class SpeedTextSizeListener implements View.OnLayoutChangeListener {
    public final AuroraFragment owner;
    public final Gauge speedometer;

    public SpeedTextSizeListener(AuroraFragment owner, Gauge speedometer) {
        this.owner = owner;
        this.speedometer = speedometer;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        float density = owner.getResources().getDisplayMetrics().density;
        float fontScale = owner.getResources().getConfiguration().fontScale;
        // Example: at 400 px width, density 2 and font scale 1, speed is min(100, 64) = 64 px and
        // unit is min(52, 28) = 28 px.
        float speedSize = owner.mainGauge == speedometer ? 0f
                : Math.min((r - l) * 0.25f, 32f * density * fontScale);
        float unitSize = Math.min((r - l) * 0.13f, 14f * density * fontScale);
        // This runs on every layout, so the setters are called only when the size actually
        // changes.
        if (speedometer.getSpeedTextSize() != speedSize) {
            speedometer.setSpeedTextSize(speedSize);
        }
        if (speedometer.getUnitTextSize() != unitSize) {
            speedometer.setUnitTextSize(unitSize);
        }
    }
}
