/*
 * Shows the saved alert locations in a RecyclerView, with a ForecastLoader fetching data and a
 * StationAdapter drawing rows. onViewCreated builds the loader and adapter, so it must run before
 * onStart, which uses the loader. onStart registers the preference listener, reloads the list and
 * asks the loader to refresh, and onStop undoes each of these steps. reloadItems rebuilds the
 * location list and a signature string, then refetches data only when asked to and the locations
 * changed. scheduleRefresh starts an async location load tagged with a fresh requestId.
 * updateEmptyState chooses a status line from sync and loader state.
 */
package app.aurora;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.DismissListener;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

import java.util.ArrayList;

public class AlertsFragment extends Fragment {
    /**
     * Rebuilt on each reloadItems call. The adapter gets its own copy, so clearing this list never
     * empties the adapter mid-bind.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Starts empty. With zero locations the built signature is also empty, so the first reload
     * counts as unchanged.
     */
    public String lastSignature = "";
    public ForecastLoader dataSource;
    public StationAdapter adapter;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FragmentRunnable refreshRunnable = new FragmentRunnable(this, 1);
    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 13);
    /**
     * Incremented by scheduleRefresh and by onStop, so the id handed to the last async load stops
     * being the current one once either runs again.
     */
    public int requestId;

    @Override
    public final void onDestroyView() {
        ForecastLoader dataSource = this.dataSource;
        if (dataSource != null) {
            // After the view is gone the loader is reset and the adapter dropped. reloadItems and
            // updateEmptyState check adapter for null, so they return early until a new view is
            // created.
            dataSource.reset();
        }

        adapter = null;
        super.onDestroyView();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The host activity's ad slot is hidden while this screen is started.
        requireActivity().findViewById(R.id.main_ad_slot).setVisibility(View.GONE);
        AppPrefs.getInstance(requireContext());
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        reloadItems(false);
        // reloadItems(false) never triggers a data refresh itself, so this call makes each onStart
        // fetch once regardless of whether locations changed.
        dataSource.refresh(items, false);
        LocationNames.updateLocationName(requireContext());
    }

    @Override
    public final void onStop() {
        ++requestId;
        // Cancels any queued refresh so it cannot fire after the fragment has stopped.
        handler.removeCallbacks(refreshRunnable);
        dataSource.reset();
        AppPrefs.getInstance(requireContext());
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onStop();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(2131558449, container, false);
    }

    @Override
    public final void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        // The loader reports back through FragmentRunnable mode 0, and the adapter is given the
        // same loader for its rows.
        ForecastLoader loader = new ForecastLoader(requireContext(), new FragmentRunnable(this, 0));
        this.dataSource = loader;
        StationAdapter adapter = new StationAdapter(loader, this);
        this.adapter = adapter;
        RecyclerView recycler = view.findViewById(R.id.station_list);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Disabling the item animator keeps the frequent notifyDataSetChanged calls from animating
        // every row.
        recycler.setItemAnimator(null);
        recycler.setAdapter(adapter);
        view.findViewById(R.id.add_location_button).setOnClickListener(new DismissListener(this, 13));
        view.findViewById(R.id.refresh_button)
                .setOnClickListener(new ActionClickListener(this, 1));
        view.findViewById(R.id.help_button).setOnClickListener(new ActionClickListener(this, 2));
        OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        dispatcher.addCallback(getViewLifecycleOwner(), new BackPressCallback(this, 3));
        reloadItems(false);
    }

    public final void reloadItems(boolean refreshData) {
        // Returns early when there is no view or adapter yet, or after onDestroyView, when the
        // list cannot be shown.
        if (!isAdded() || getView() == null || adapter == null) {
            return;
        }

        AppPrefs settings = AppPrefs.getInstance(requireContext());
        items.clear();
        StringBuilder signature = new StringBuilder();
        // The loop runs once per stored location, and each index is turned into a WidgetLocation
        // through CountryLookup.
        for (int i = 0; i < AppPrefs.getLocations().length; ++i) {
            WidgetLocation location = CountryLookup.locationAt(requireContext(), i);
            items.add(location);
            // Each entry adds its formatted coordinates, its active flag and a bar. For example,
            // two locations give "<coords>true|<coords>false|", so toggling a location's active
            // flag also changes the signature.
            signature.append(location.formatCoordinates());
            signature.append(location.active);
            signature.append('|');
        }

        // The comparison uses the previous signature, so it must happen before lastSignature is
        // overwritten on the next line.
        boolean unchanged = lastSignature.equals(signature.toString());
        lastSignature = signature.toString();
        adapter.items = new ArrayList(items);
        adapter.notifyDataSetChanged();
        scheduleRefresh();
        // The data is refetched only when the caller asks and the location set actually changed.
        // Otherwise the status line is updated from current loader state.
        if (refreshData && !unchanged) {
            dataSource.refresh(items, false);
        } else {
            updateEmptyState();
        }
    }

    public final void updateEmptyState() {
        if (!isAdded() || getView() == null || adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
        TextView statusView = getView().findViewById(R.id.alerts_status);
        // Status priority runs in this order: a pending settings sync, then outstanding loader
        // work, then a non-empty skipped list. When none applies, the status view is hidden.
        int statusText = 0;
        if (SettingsSync.hasPending()) {
            statusText = 2131951870;
        } else if (dataSource.pending > 0) {
            statusText = 2131951867;
        } else if (!dataSource.skipped.isEmpty()) {
            statusText = 2131951868;
        }

        statusView.setVisibility(statusText == 0 ? View.GONE : View.VISIBLE);
        if (statusText != 0) {
            statusView.setText(statusText);
        }

        // The refresh button is drawn at half opacity while the loader still has pending work.
        getView().findViewById(R.id.refresh_button).setAlpha(dataSource.pending > 0 ? 0.5F : 1.0F);
    }

    public final void scheduleRefresh() {
        if (!isAdded() || getView() == null) {
            return;
        }

        // The new id is passed with the callback, and any refresh already queued on the handler is
        // removed first.
        int currentRequest = ++requestId;
        handler.removeCallbacks(refreshRunnable);
        LocationStore.loadLocationsAsync(requireContext(), new CallbackAdapter(currentRequest, 3, this));
    }

    public final void refreshMenu() {
        if (!isAdded()) {
            return;
        }

        MainActivity activity = (MainActivity) requireActivity();
        // Reselects the bottom navigation item that is already selected, so the host rebuilds the
        // current screen. This assumes the host activity is a MainActivity.
        activity.selectFragment(activity.bottomNav.getMenu().findItem(activity.bottomNav.getSelectedItemId()));
    }
}
