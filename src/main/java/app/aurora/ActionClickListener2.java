/*
 * Turns a tap into one of nine fragment actions, chosen by the integer fixed at construction, all
 * acting on the held AuroraFragment. Depending on that integer, a tap shows an info dialog built
 * from string resources, opens a ForecastTrendDialog, launches the Enlil or oval-map activity, or
 * refreshes location data and the fragment. Values 0 to 8 each have their own branch, and any
 * other value falls through to the default info dialog. Only the cloud-chart branch also sends an
 * analytics event, and only when its dialog is actually shown.
 */
package app.aurora;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;
import com.welvabex.auroraalerts.EnlilForecastActivity;
import com.welvabex.auroraalerts.MainActivity;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick. It is fixed for the lifetime of the listener, so one
     * instance always performs the same action.
     */
    public final int action;
    public final AuroraFragment fragment;

    public ActionClickListener2(AuroraFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AuroraFragment fragment = this.fragment;
        switch (action) {
            case 0: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                // The body joins two resource strings with a blank line between them, so the
                // dialog shows two paragraphs.
                fragment.showInfoDialog(fragment.getString(2131952051),
                        fragment.getString(2131952050)
                                + "\n\n" + fragment.getString(2131951812));
                break;
            }
            case 1: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                fragment.showInfoDialog(fragment.getString(2131952064),
                        fragment.getString(2131952063));
                break;
            }
            case 2: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                fragment.showInfoDialog(fragment.getString(2131952058),
                        fragment.getString(2131952057)
                                + "\n\n" + fragment.getString(2131952048));
                break;
            }
            case 3: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                // Cases 3 and 4 differ only in the boolean handed to ForecastTrendDialog.show.
                ForecastTrendDialog.show(fragment.getParentFragmentManager(), true);
                break;
            }
            case 4: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                ForecastTrendDialog.show(fragment.getParentFragmentManager(), false);
                break;
            }
            case 5: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                AppPrefs.getInstance(fragment.requireContext());
                // Only the active flag of the resolved widget location is used, and it is passed
                // to the dialog as "valid_location".
                WidgetLocation launchedLocation = AuroraWidgetHelper.resolveLaunchedWidget(fragment.requireActivity());
                FragmentManager manager = fragment.getParentFragmentManager();
                double latitude = fragment.latitude;
                double longitude = fragment.longitude;
                // The location name is whatever text solarWindView currently shows, so the
                // dialog's label follows the on-screen text rather than a stored value.
                String locationName = fragment.solarWindView.getText().toString();
                ExecutorService dialogExecutor = ForecastTrendDialog.loadPool;
                // Only open the cloud chart once and never after the state has been saved
                if (!manager.isStateSaved() && manager.findFragmentByTag("forecast-trend") == null) {
                    ForecastTrendDialog dialog = new ForecastTrendDialog();
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("cloud", true);
                    arguments.putDouble("latitude", latitude);
                    arguments.putDouble("longitude", longitude);
                    arguments.putString("location", locationName);
                    arguments.putBoolean("valid_location", launchedLocation.active);
                    dialog.setArguments(arguments);
                    dialog.show(manager, "forecast-trend");
                    // Analytics is recorded inside the guard, so a tap that opens no dialog is not
                    // counted.
                    LinkedHashMap trendParams = AnalyticsParams.create("clouds", "chart_type");
                    trendParams.put("source", "forecast");
                    AnalyticsManager.trackTap("open_chart", trendParams);
                }
                break;
            }
            case 6: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                EnlilForecastActivity.launchFrom(fragment.requireActivity(), "forecast");
                break;
            }
            case 7: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                // getActivity can be null or a different host, so location data is refreshed only
                // under MainActivity. The fragment refresh below runs either way.
                if (fragment.getActivity() instanceof MainActivity) {
                    ((MainActivity) fragment.getActivity()).refreshLocationData();
                }

                fragment.refresh(true);
                break;
            }
            case 8: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                fragment.startActivity(new Intent(fragment.requireContext(), AuroraOvalMapActivity.class));
                // The pending navigation is marked after startActivity has been called for the map
                // screen.
                AnalyticsManager.markPendingNavigation("map", null);
                break;
            }
            // Reached for any action value outside 0 to 8.
            default: {
                ExecutorService executor = AuroraFragment.backgroundExecutor;
                fragment.showInfoDialog(fragment.getString(2131951786),
                        fragment.getString(2131952059));
            }
        }
    }
}
