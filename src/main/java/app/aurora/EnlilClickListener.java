/*
 * Handles taps on the Enlil forecast screen, chosen by action id. Action 0 records the close
 * button with analytics and finishes the activity. Any other id stops the view model's pending
 * refresh and opens the help dialog with the Enlil text and the pro flag set.
 */
package app.aurora;

import android.view.View;

import com.welvabex.auroraalerts.EnlilForecastActivity;
import com.welvabex.auroraalerts.R;

import java.lang.ref.WeakReference;

public final class EnlilClickListener implements View.OnClickListener {
    public final int actionId;
    public final EnlilForecastActivity activity;

    public EnlilClickListener(EnlilForecastActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        EnlilForecastActivity ew = this.activity;
        switch (this.actionId) {
            case 0:
                WeakReference current = EnlilForecastActivity.current;
                // The analytics screen is set before finish, while the activity is still running.
                AnalyticsManager.setScreen("close_button");
                ew.finish();
                return;
            default:
                int modeSlot = ChartControlsView.DEFAULT_MODE;
                ForecastViewModel viewModel = ew.viewModel;
                // The refresh is cancelled before the dialog opens, so no reload fires while help
                // is shown.
                viewModel.cancelPendingRefresh();
                String title = "WSA-Enlil \u00b7 NOAA";
                boolean showPro = true;
                InfoDialogFragment.show(ew.getSupportFragmentManager(), title, ew.getString(R.string.enlil_help), showPro);
                return;
        }
    }
}
