/*
 * Routes clicks from views in the main activity by a type fixed at construction. Type 0 opens the
 * alert setup dialog at most once. Every other type drops the widget id extra from the activity's
 * intent, then shows the locations screen.
 */
package app.aurora;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.MainActivity;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int type;
    public final MainActivity activity;

    public ActionClickListener3(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        switch (type) {
            case 0:
                FragmentManager fm = activity.getSupportFragmentManager();
                // Checking the saved state avoids showing a fragment after the activity has saved
                // its state. The tag lookup keeps repeated taps from stacking copies.
                if (!fm.isStateSaved() && fm.findFragmentByTag("notification-status") == null) {
                    new AlertSetupDialog().show(fm, "notification-status");
                }
                break;
            default:
                activity.getIntent().removeExtra("aurora_widget_id");
                activity.showLocations();
                break;
        }
    }
}
