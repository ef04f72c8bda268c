/*
 * Click listener that forwards the clicked view and the held activity to one of four static
 * LocationPickerActivity methods, picked by the selector n fixed at construction.
 */
package com.fenlelia.leku;

import android.view.View;

public final class e_2 implements View.OnClickListener {
    public final int n;
    public final LocationPickerActivity o;

    public e_2(LocationPickerActivity activity, int i) {
        this.n = i;
        this.o = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.n;
        LocationPickerActivity locationPickerActivity = this.o;
        // 0 calls p, 1 calls g and 2 calls h; any other selector value, negatives included, goes
        // to n.
        switch (i) {
            case 0:
                LocationPickerActivity.p(locationPickerActivity, view);
                return;
            case 1:
                LocationPickerActivity.g(locationPickerActivity, view);
                return;
            case 2:
                LocationPickerActivity.h(locationPickerActivity, view);
                return;
            default:
                LocationPickerActivity.n(locationPickerActivity, view);
                return;
        }
    }
}
