package app.aurora;

import android.view.View;

/**
 * Click on a value of the dashboard (AuroraFragment); kind names the view. Each value opens the
 * chart of its section through the same actions as ActionClickListener2: the aurora chances
 * (7, 9) the oval map, the Kp values (15, 0) the Kp trend, the solar-wind gauges (11 to 14) the
 * solar-wind trend, and the weather values (1 to 6, 8, 10) the cloud chart.
 */
public final class DetailClickListener implements View.OnClickListener {
    public final AuroraFragment fragment;
    public final int kind;

    public DetailClickListener(AuroraFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        int action;
        switch (kind) {
            case 7:
            case 9:
                action = 8;
                break;
            case 15:
            case 0:
                action = 4;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                action = 3;
                break;
            default:
                action = 5;
                break;
        }
        new ActionClickListener2(fragment, action).onClick(view);
    }
}
