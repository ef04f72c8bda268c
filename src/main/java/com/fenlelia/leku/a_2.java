/*
 * Forwards each callback value, cast to androidx.activity.result.a_2, to LocationPickerActivity.r
 * together with the held activity.
 */
package com.fenlelia.leku;

import androidx.activity.result.b_2;

public final class a_2 implements b_2 {
    public final LocationPickerActivity n;

    public a_2(LocationPickerActivity activity) {
        this.n = activity;
    }

    @Override
    public void b(Object obj) {
        LocationPickerActivity.r(this.n, (androidx.activity.result.a_2) obj);
    }
}
