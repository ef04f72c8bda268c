/*
 * Stand-in for yayandroid LocationManager's LocationBaseFragment (com.yayandroid:LocationManager,
 * not served by any registry here): only what the app's old ShortFragment uses. getLocation() asks
 * the platform LocationManager for one fix (the last known one of the GPS or network provider, or
 * else the next update) and hands it to onLocationChanged on the main thread; without a location
 * permission or an enabled provider it calls onLocationFailed.
 */
package com.yayandroid.locationmanager.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.yayandroid.locationmanager.configuration.LocationConfiguration;

public abstract class LocationBaseFragment extends Fragment {
    /** onLocationFailed: no location permission. */
    public static final int FAIL_PERMISSION_DENIED = 2;
    /** onLocationFailed: neither the GPS nor the network provider is on. */
    public static final int FAIL_PROVIDER_DISABLED = 3;

    private LocationManager manager;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            manager.removeUpdates(this);
            if (isAdded()) LocationBaseFragment.this.onLocationChanged(location);
        }
    };

    public abstract LocationConfiguration getLocationConfiguration();

    public abstract void onLocationChanged(Location location);

    public abstract void onLocationFailed(int type);

    public void getLocation() {
        Context context = requireContext();
        Handler main = new Handler(Looper.getMainLooper());
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            main.post(() -> { if (isAdded()) onLocationFailed(FAIL_PERMISSION_DENIED); });
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            main.post(() -> { if (isAdded()) onLocationFailed(FAIL_PROVIDER_DISABLED); });
            return;
        }
        Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
            main.post(() -> { if (isAdded()) onLocationChanged(last); });
        } else {
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        }
    }

    @Override
    public void onDestroy() {
        if (manager != null) manager.removeUpdates(listener);
        super.onDestroy();
    }
}
