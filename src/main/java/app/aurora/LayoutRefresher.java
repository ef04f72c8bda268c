/*
 * Runnable that performs one of two actions on a MainActivity, chosen by mode. Mode 0 forces
 * layout starting from the root view and then requests layout on the target view. Any other mode
 * clears the activity's permissionWatcher and posts its delayed status runnable on the target
 * view.
 */
package app.aurora;

import android.view.View;
import android.view.ViewParent;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public final class LayoutRefresher implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final View targetView;

    @Override
    public final void run() {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // decorPosted is cleared before the destroyed check, so it is reset even when
                // nothing else happens.
                activity.decorPosted = false;
                if (activity.isDestroyed()) {
                    return;
                }
                View view = activity.findViewById(R.id.root);
                if (view == null) {
                    return;
                }
                // Marks every view between the root and the target for layout.
                while (true) {
                    View target = this.targetView;
                    if (view == target) {
                        target.requestLayout();
                        return;
                    }
                    view.forceLayout();
                    ViewParent parent = view.getParent();
                    if (!(parent instanceof View)) {
                        target.requestLayout();
                        return;
                    } else {
                        view = (View) parent;
                    }
                }
            default:
                activity.permissionWatcher = null;
                this.targetView.post(activity.delayedStatusRunnable);
                return;
        }
    }

    public LayoutRefresher(MainActivity mainActivity, View view, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.targetView = view;
    }
}
