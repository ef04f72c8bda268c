/*
 * Screen that requests a location when first shown, receives the picked place through
 * onActivityResult with request code 123, checks its coordinates, builds a display name and
 * submits it to LocationStore. The flags adding, requesting and awaitingResult stop a second
 * request or submission from starting while one is under way. It returns to
 * MainActivity.showLocations on cancel, or through finishIfReady once addCompleted is set. That
 * flag survives state saving, so a completion recorded while state was saved is acted on after
 * resume.
 */
package app.aurora;

import android.content.Intent;
import android.location.Address;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.MainActivity;

import app.dispatch.ApiClient;
import app.dispatch.DismissListener;

public class LocationSetupFragment extends Fragment {
    public boolean addCompleted;
    public boolean adding;
    public Button addButton;
    public final ToggleState backCallback = new ToggleState();
    public boolean requesting;
    public boolean awaitingResult;

    public LocationSetupFragment() {
    }

    public final void finishIfReady() {
        // Navigates only when resumed, attached and before state is saved; otherwise navigation
        // waits for onResume. Clearing the flag first prevents a second navigation.
        if (this.addCompleted && isResumed() && isAdded() && !getParentFragmentManager().isStateSaved()) {
            this.addCompleted = false;
            ((MainActivity) requireActivity()).showLocations();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean completed = false;
        // Restores a completion recorded in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getBoolean("location_add_completed", false)) {
            completed = true;
        }
        this.addCompleted = completed;
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558450, container, false);
        this.addButton = (Button) view.findViewById(2131361898);
        // A restored fragment skips this, so recreation does not start a second request.
        if (savedInstanceState == null) {
            requestLocation();
        }
        this.addButton.setOnClickListener(new DismissListener(this, 7));
        return view;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("location_add_completed", this.addCompleted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroyView() {
        // Sets the running flag on the same ToggleState that handleLocationResult later passes to
        // LocationStore.submitLocations, before the view is torn down.
        this.backCallback.running = true;
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Picks up a completion that arrived while the fragment was paused.
        finishIfReady();
    }

    public final void requestLocation() {
        // Allows only one request at a time, and none while a result is awaited or a location is
        // being added.
        if (isAdded() && !this.adding && !this.requesting && !this.awaitingResult) {
            this.requesting = true;
            LocationStore.loadLocationsAsync(requireContext(), new ApiClient(this, 8));
        }
    }

    public final void handleLocationResult(Intent result, int resultCode) {
        // Cleared first, so a later requestLocation can run even if this result is ignored.
        this.awaitingResult = false;
        // The result is ignored while detached, without a view, or while an add is already in
        // progress.
        if (isAdded() && getView() != null && !this.adding) {
            // Any result code other than -1 counts as cancelled and returns to the location list.
            if (resultCode != -1) {
                this.backCallback.running = true;
                ((MainActivity) requireActivity()).showLocations();
                return;
            }
            // Set before the checks below, so a second result cannot start another submission;
            // each early exit below resets it.
            this.adding = true;
            MainActivity activity = (MainActivity) requireActivity();
            ToggleState backCallback = this.backCallback;
            if (result == null) {
                this.adding = false;
                return;
            }
            try {
                // getDoubleExtra would silently give NaN for a missing key, so a missing
                // coordinate is rejected explicitly.
                if (!result.hasExtra("latitude") || !result.hasExtra("longitude")) {
                    throw new IllegalArgumentException("Missing coordinates");
                }
                double latitude = result.getDoubleExtra("latitude", Double.NaN);
                double longitude = result.getDoubleExtra("longitude", Double.NaN);
                // Range checks go through NumberParser.parseRangedNumber; an
                // IllegalArgumentException from it lands in the catch below.
                NumberParser.parseRangedNumber(String.valueOf(latitude), -90.0, 90.0);
                NumberParser.parseRangedNumber(String.valueOf(longitude), -180.0, 180.0);
                Parcelable parcelable = result.getParcelableExtra("address");
                Address address = parcelable instanceof Address ? (Address) parcelable : null;
                String label = result.getStringExtra("location_address");
                // A geocoded address with both locality and country overrides the
                // "location_address" extra, e.g. "Tromsø, Norway".
                if (address != null && address.getLocality() != null && address.getCountryName() != null) {
                    label = address.getLocality() + ", " + address.getCountryName();
                }
                // A blank or missing label falls back to the coordinates, e.g. "69.65, 18.96".
                String name = label == null || label.trim().isEmpty() ? latitude + ", " + longitude : label;
                // '|' and ';' are stripped from the stored name
                LocationStore.submitLocations(activity,
                        new String[]{String.valueOf(latitude), String.valueOf(longitude),
                                name.replace('|', ' ').replace(';', ',')}, backCallback,
                        new GeocodeResultHandler(activity, this, address, latitude, longitude));
            } catch (BadParcelableException | IllegalArgumentException | ClassCastException e) {
                // Resetting adding lets the user try again after the error toast.
                this.adding = false;
                Toast.makeText(activity, 2131951776, 0).show();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            handleLocationResult(data, resultCode);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered with the view lifecycle owner, so the callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new BackPressCallback(this, 1));
    }
}
