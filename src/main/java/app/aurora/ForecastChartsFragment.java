package app.aurora;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.dispatch.DismissListener;
import app.dispatch.DispatchRunnable;
import app.util.ContextHolder;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ForecastChartsFragment extends Fragment {
    public ImageView aceImage;
    public ChartControlsView alertView;
    public ImageView fluxImage;
    public ImageView kIndexImage;
    public ImageView northernImage;
    public boolean needsRefresh;
    public boolean resumed;
    public ForecastViewModel viewModel;

    // Lets the view model listen only while the alert view is on or near the screen
    public final void updateVisibility() {
        boolean listening;
        if (this.viewModel == null || this.alertView == null || getView() == null) {
            return;
        }
        Rect rect = new Rect();
        int[] alertLoc = new int[2];
        this.alertView.getLocationOnScreen(alertLoc);
        // The margin is 80 dp, for example 160 px at density 2. The model listens while the alert
        // view's vertical span overlaps the visible rectangle widened by that margin at the top
        // and bottom.
        int buffer = Math.round(80.0f * getResources().getDisplayMetrics().density);
        // Listening also requires the fragment to be resumed, some part of its view to be visible
        // on screen and the alert view to be shown.
        if (this.resumed && getView().getGlobalVisibleRect(rect) && this.alertView.isShown()) {
            listening = alertLoc[1] + this.alertView.getHeight() >= rect.top - buffer && alertLoc[1] <= rect.bottom + buffer;
        } else {
            listening = false;
        }
        this.viewModel.setListening(listening);
    }

    public final ScrollListener scrollListener = new ScrollListener(this);
    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 4);

    /**
     * Each load is kept in loadTasks so that a reload or onDestroyView can cancel it.
     */
    public final void loadImage(ImageView imageView, String sourceUrl) {
        imageView.setOnClickListener(new DismissListener(this, 3));
        View root = getView();
        ImageLoadTask loader = new ImageLoadTask(imageView, new ChartRequest(this, root, imageView));
        this.loadTasks.add(loader);
        loader.executeOnExecutor(ImageLoadTask.THREAD_POOL, sourceUrl);
    }

    public final ArrayList loadTasks = new ArrayList();

    /**
     * Loads still running are cancelled and forgotten before new ones start, so afterwards only
     * the loads from this call are tracked.
     */
    public final void reloadImages() {
        if (!isAdded() || getView() == null) {
            return;
        }
        this.needsRefresh = false;
        Iterator it = this.loadTasks.iterator();
        while (it.hasNext()) {
            ImageLoadTask task = (ImageLoadTask) it.next();
            task.cancel(true);
            task.cancelToken.cancel();
        }
        this.loadTasks.clear();
        AppPrefs instance = AppPrefs.getInstance(getActivity());
        instance.getClass();
        int pos = AppPrefs.getSelectedLocation();
        AppPrefs instance2 = AppPrefs.getInstance(getActivity());
        instance2.getClass();
        String[][] strings = AppPrefs.getLocations();
        // An empty or "null" first field leaves 0.0, which selects the southern image. Text that
        // is not a number makes parseDouble throw NumberFormatException.
        Double d = 0.0;
        if (!strings[pos][0].isEmpty()) {
            String val = strings[pos][0];
            if (val != null && !val.equals("null")) {
                d = Double.parseDouble(strings[pos][0]);
            }
        }
        // A positive latitude shows the northern oval, otherwise the southern one
        if (d > 0.0) {
            loadImage(this.northernImage, "https://services.swpc.noaa.gov/images/aurora-forecast-northern-hemisphere.jpg");
        } else {
            loadImage(this.northernImage, "https://services.swpc.noaa.gov/images/aurora-forecast-southern-hemisphere.jpg");
        }
        loadImage(this.aceImage, "https://services.swpc.noaa.gov/images/ace-mag-swepam-2-hour.gif");
        loadImage(this.kIndexImage, "https://services.swpc.noaa.gov/images/station-k-index.png");
        loadImage(this.fluxImage, "https://www2.irf.se/maggraphs/rtplot_flux2_solarq_abs_24_black.png");
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(R.layout.fragment_forecast_charts, parent, false);
    }

    @Override
    public final void onDestroyView() {
        // Stops listening and removes the scroll listener only while the observer is alive,
        // because removing a listener from a dead ViewTreeObserver throws. Loads are cancelled and
        // view references dropped before super.
        ForecastViewModel vm = this.viewModel;
        if (vm != null) {
            vm.setListening(false);
        }
        View v = getView();
        if (v != null && v.getViewTreeObserver().isAlive()) {
            getView().getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
        }
        this.alertView = null;
        Iterator it = this.loadTasks.iterator();
        while (it.hasNext()) {
            ImageLoadTask task = (ImageLoadTask) it.next();
            task.cancel(true);
            task.cancelToken.cancel();
        }
        this.loadTasks.clear();
        this.fluxImage = null;
        this.kIndexImage = null;
        this.aceImage = null;
        this.northernImage = null;
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        // Clears resumed before listening is switched off. The preference listener is unregistered
        // here and registered again in onResume.
        this.resumed = false;
        ForecastViewModel vm = this.viewModel;
        if (vm != null) {
            vm.setListening(false);
        }
        AppPrefs.getInstance(requireContext()).getClass();
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        AppPrefs.getInstance(requireContext()).getClass();
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this.prefsListener);
        if (getView() != null) {
            getView().post(new DispatchRunnable(this, 11));
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        this.northernImage = (ImageView)view.findViewById(R.id.northern_image);
        this.aceImage = (ImageView)view.findViewById(R.id.ace_image);
        this.kIndexImage = (ImageView)view.findViewById(R.id.k_index_image);
        this.fluxImage = (ImageView)view.findViewById(R.id.f107_image);
        this.viewModel = new androidx.lifecycle.ViewModelProvider(this, new ContextHolder(requireContext(), 3)).get(ForecastViewModel.class);
        this.alertView = new ChartControlsView((MainActivity)requireActivity(), getViewLifecycleOwner(), this.viewModel, true);
        MaxWidthFrameLayout alertHost = new MaxWidthFrameLayout(requireContext());
        // The wrapper fills the width and wraps its height, since -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT.
        alertHost.addView(this.alertView, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams alertLp = new LinearLayout.LayoutParams(-1, -2);
        int margin = Math.round(16.0f * getResources().getDisplayMetrics().density);
        // 16 dp on each side with twice that below. Gravity 1 centers the wrapper horizontally.
        alertLp.setMargins(margin, margin, margin, margin * 2);
        alertLp.gravity = 1;
        ((LinearLayout)((ScrollView)view).getChildAt(0)).addView(alertHost, alertLp);
        // Registered here and removed in onDestroyView.
        view.getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);
        alertHost.addOnLayoutChangeListener(new LayoutChangeDispatcher(this, 0));
        // Images load last, after every image view has been assigned.
        reloadImages();
    }


}
