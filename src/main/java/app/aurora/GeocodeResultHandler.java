/*
 * Handles the outcome of adding a geocoded location, but only while both the activity and the
 * setup fragment are still alive. Status 1 records the country for the coordinates and lets the
 * fragment finish. Status 2 shows the location quota dialog with the slot's free limit. Status 4
 * shows a long toast about the search query, and any other status just ends the request.
 */
package app.aurora;

import android.graphics.Typeface;
import android.location.Address;
import android.widget.Toast;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public final class GeocodeResultHandler implements ResultCallback {
    public final Address address;
    public final MainActivity activity;
    public final LocationSetupFragment locationSetupFragment;
    public final double latitude;
    public final double longitude;

    @Override
    public final void onResult(Object result) {
        SlotHolder slotHolder = (SlotHolder) result;
        Typeface typeface = MainActivity.weatherIconFont;
        MainActivity mainActivity = this.activity;
        // If the activity is finishing or destroyed, or the fragment is detached or has no view,
        // the result is dropped and requesting is left as it was.
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            LocationSetupFragment fragment = this.locationSetupFragment;
            if (fragment.isAdded() && fragment.getView() != null) {
                // requesting is cleared before the status is examined, so every handled status
                // re-enables further requests.
                fragment.requesting = false;
                int status = slotHolder.index;
                if (status == 1) {
                    Address address = this.address;
                    // Without a geocoded address no country is stored, but the add still
                    // completes.
                    if (address != null) {
                        String countryCode = address.getCountryCode();
                        CountryLookup.storeName(mainActivity, this.latitude, this.longitude, countryCode);
                    }
                    fragment.addCompleted = true;
                    fragment.finishIfReady();
                    return;
                }
                if (status == 2) {
                    LocationQuotaDialog.showLocationQuota(mainActivity, slotHolder.slot.freeLimit);
                } else if (status == 4) {
                    Toast.makeText(mainActivity, R.string.checkSearchQuery, 1).show();
                }
            }
        }
    }

    public GeocodeResultHandler(MainActivity mainActivity, LocationSetupFragment locationSetupFragment, Address address, double latitude, double longitude) {
        this.activity = mainActivity;
        this.locationSetupFragment = locationSetupFragment;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
