/*
 * Click handler that opens an information dialog for the Kp forecast fragment it holds. Mode 0
 * shows the forecast disclaimer, and any other mode shows the stage outlook text. Both paths build
 * the message from string resources plus a time formatted by the fragment. They do nothing while
 * the fragment is not added.
 */
package app.aurora;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.R;

import java.util.concurrent.ExecutorService;

public final class HelpClickListener implements View.OnClickListener {
    public final int mode;
    public final KpForecastFragment fragment;

    public HelpClickListener(KpForecastFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        String text;
        KpForecastFragment fragment = this.fragment;
        switch (this.mode) {
            case 0: {
                ExecutorService executor = KpForecastFragment.fetchPool;
                // isAdded guards getParentFragmentManager and getString, which need the fragment
                // attached to an activity.
                if (fragment.isAdded()) {
                    FragmentManager fm = fragment.getParentFragmentManager();
                    String title = fragment.getString(R.string.forecast_disclaimer_title);
                    StringBuilder msg = new StringBuilder().append(fragment.getString(R.string.kp_forecast_desc)).append("\n\n");
                    KpForecast fc = fragment.forecastData;
                    // Uses the unknown-time text when either the forecast or its generation time
                    // is missing. Otherwise it formats generatedAt with the fragment's formatTime.
                    if (fc == null || fc.generatedAt == null) {
                        text = fragment.getString(R.string.forecast_last_updated_unknown);
                    } else {
                        text = fragment.getString(R.string.forecast_last_updated, fragment.formatTime(fc.generatedAt.longValue(), true));
                    }
                    // The message is the description, a blank line, the last-updated line, a blank
                    // line, then the disclaimer body.
                    InfoDialogFragment.show(fm, title, msg.append(text).append("\n\n").append(fragment.getString(R.string.forecast_disclaimer_body)).toString(), false);
                    return;
                }
                return;
            }
            default: {
                ExecutorService executor = KpForecastFragment.fetchPool;
                if (fragment.isAdded()) {
                    FragmentManager fm2 = fragment.getParentFragmentManager();
                    String title2 = fragment.getString(R.string.stage_outlook_title);
                    // A null outlookTime selects the unknown-time string instead of a formatted
                    // time.
                    String time = fragment.outlookTime == null ? fragment.getString(R.string.stage_outlook_time_unknown) : fragment.formatTime(fragment.outlookTime.longValue(), true);
                    // The message is the intro, then the valid label with the time on its own
                    // line, then the thresholds, separated by blank lines.
                    InfoDialogFragment.show(fm2, title2, fragment.getString(R.string.stage_outlook_intro) + "\n\n" + fragment.getString(R.string.stage_outlook_valid_label) + "\n" + time + "\n\n" + fragment.getString(R.string.stage_outlook_thresholds), false);
                    return;
                }
                return;
            }
        }
    }
}
