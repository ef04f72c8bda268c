/*
 * Click handler on the paywall screen that opens an info dialog, taking its title and message from
 * two parallel resource-id arrays at one index.
 */
package app.aurora;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.ProPaywallActivity;

public final class PaywallClickListener2 implements View.OnClickListener {

    public final ProPaywallActivity activity;
    public final int[] titleIds;
    public final int index;
    public final int[] messageIds;

    public PaywallClickListener2(ProPaywallActivity activity, int[] titleIds, int index, int[] messageIds) {
        this.activity = activity;
        this.titleIds = titleIds;
        this.index = index;
        this.messageIds = messageIds;
    }

    @Override
    public final void onClick(View view) {
        int defaultValue = ProPaywallActivity.DEFAULT_VALUE;
        ProPaywallActivity activity = this.activity;
        FragmentManager fm = activity.getSupportFragmentManager();
        int[] titleArr = this.titleIds;
        int idx = this.index;
        // index must be valid in both arrays, and titleIds[i] and messageIds[i] must describe the
        // same item, or the dialog pairs the wrong texts.
        String title = activity.getString(titleArr[idx]);
        String message = activity.getString(this.messageIds[idx]);
        InfoDialogFragment.show(fm, title, message, false);
    }
}
