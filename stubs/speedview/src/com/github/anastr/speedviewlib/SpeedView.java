// Stand-in for com.github.anastr:speedviewlib (SpeedView 1.6.x), not served here: SpeedView, the plain
// speedometer gauge; all drawing is the stand-in Gauge's.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;

public class SpeedView extends Gauge {
    public SpeedView(Context context) {
        super(context);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
