/*
 * Reverse-geocodes one latitude and longitude to a place label using the platform Geocoder in the
 * given locale. It asks for at most one address and builds the label with LocationText.formatPlace
 * from the locality, sub-admin area, admin area and country. It then records the country code
 * through CountryLookup.storeName and returns the label. It returns null when no geocoder is
 * present or no usable address comes back.
 */
package app.aurora;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class ReverseGeocodeTask2 implements Callable {
    public final double latitude;
    public final double longitude;
    public final Context context;
    public final Locale locale;

    public ReverseGeocodeTask2(double latitude, double longitude, Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final Object call() throws IOException {
        // On devices without a geocoder backend, call returns null instead of trying the lookup.
        if (!Geocoder.isPresent()) {
            return null;
        }
        Context ctx = context;
        // getFromLocation blocks, and its IOException passes straight out of call to whoever runs
        // this Callable.
        List<Address> addresses = new Geocoder(ctx, locale).getFromLocation(latitude, longitude, 1);
        if (addresses != null && !addresses.isEmpty() && addresses.get(0) != null) {
            Address address = addresses.get(0);
            String resolved = LocationText.formatPlace(
                    address.getLocality(), address.getSubAdminArea(), address.getAdminArea(), address.getCountryCode(), address.getCountryName());
            // storeName runs only when an address was found, so a failed lookup stores nothing.
            CountryLookup.storeName(ctx, latitude, longitude, address.getCountryCode());
            return resolved;
        }
        return null;
    }
}
