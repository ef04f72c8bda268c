package com.welvabex.auroraalerts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.aurora.PlaceNameResolver;

/**
 * Looks up the place name of a point off the main thread (the platform geocoder, then the app's
 * geocoder endpoint, as PlaceNameResolver does) and answers the handler with message 1 carrying
 * "address" (null when no place was found).
 */
public class LocationAddress {

    public void getAddressFromLocation(final double latitude, final double longitude, final Context context, final Handler handler) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = PlaceNameResolver.lookupPlaceName(latitude, longitude, appContext, PlaceNameResolver.getLocale(appContext));
                Message message = Message.obtain(handler, 1);
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                message.setData(bundle);
                message.sendToTarget();
            }
        }).start();
    }
}
