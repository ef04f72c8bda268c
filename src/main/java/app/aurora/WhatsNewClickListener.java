/*
 * Click handler for the info screen in two roles picked by id. Id 0 pops the parent back stack.
 * Any other id records a review tap and opens the app's store page.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class WhatsNewClickListener implements View.OnClickListener {
    public final int id;
    public final InfoFragment fragment;

    public WhatsNewClickListener(final InfoFragment fragment, final int id) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        final InfoFragment fragment = this.fragment;
        switch (id) {
            case 0 -> fragment.getParentFragmentManager().popBackStack();
            default -> {
                // Tracked before the launch, so the tap is counted even if no store page can be
                // opened.
                AnalyticsManager.trackTapEvent("whats_new", "leave_review", AnalyticsParams.singletonMap("whats_new", "source"), System.currentTimeMillis());
                final Context context = fragment.requireContext();
                try {
                    // Tries the intent built with false first, then the one built with true; the
                    // error Toast shows only when neither has an activity to handle it.
                    fragment.startActivity(SettingsFragment.buildStoreIntent("com.welvabex.auroraalerts", false));
                } catch (final ActivityNotFoundException ignored) {
                    try {
                        fragment.startActivity(SettingsFragment.buildStoreIntent("com.welvabex.auroraalerts", true));
                    } catch (final ActivityNotFoundException exception) {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
