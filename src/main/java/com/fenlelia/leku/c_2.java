/*
 * Function1 that passes its Integer argument and the held activity to one of two static
 * LocationPickerActivity methods, chosen by the selector n set at construction.
 */
package com.fenlelia.leku;

import kotlin.jvm.functions.Function1;

public final class c_2 implements Function1 {
    public final int n;
    public final LocationPickerActivity o;

    public c_2(LocationPickerActivity activity, int i) {
        this.n = i;
        this.o = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.n;
        LocationPickerActivity locationPickerActivity = this.o;
        int intValue = ((Integer) obj).intValue();
        // Selector 0 calls q; every other value goes to m. A non-Integer argument fails the cast.
        switch (i) {
            case 0:
                return LocationPickerActivity.q(locationPickerActivity, intValue);
            default:
                return LocationPickerActivity.m(locationPickerActivity, intValue);
        }
    }
}
