/*
 * Adjusts a ScrollView's measuring in one of two modes. Mode 0 limits an alert setup sheet to the
 * visible screen height. Any other mode records the height left inside the padding on a
 * ProPaywallActivity before measuring as usual.
 */
package app.aurora;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.welvabex.auroraalerts.ProPaywallActivity;


public final class BottomSheetScrollView extends ScrollView {
    // 0: alert setup sheet; otherwise the paywall.
    public final int mode;
    public final Object target;

    public BottomSheetScrollView(Object target, Context ctx, int mode) {
        super(ctx);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.mode) {
            case 0:
                // Caps the height at the screen height less the system bars and a 24dp margin.
                int heightCap = getResources().getDisplayMetrics().heightPixels;
                AlertSetupDialog body = (AlertSetupDialog) this.target;
                // Without an attached activity there is no window to read insets from, so the full
                // display height is used.
                if (body.getActivity() != null) {
                    Window window = body.requireActivity().getWindow();
                    View decorView = window.getDecorView();
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                    if (insets != null) {
                        Insets bars = insets.getInsets(135);
                        heightCap -= bars.top + bars.bottom;
                    }
                }
                // The cap never drops below 100dp; for example, at density 3 a 2000px screen with
                // no bars gives 2000 - 72 = 1928px.
                int maxHeight = Math.max(body.dp(100), heightCap - body.dp(24));
                // When the parent gives a size (mode not UNSPECIFIED, 0), the smaller of cap and
                // parent size is used; the result is passed as AT_MOST, so short content stays
                // short.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getMode(heightMeasureSpec) != 0 ? Math.min(maxHeight, View.MeasureSpec.getSize(heightMeasureSpec)) : maxHeight, -2147483648));
                return;
            default:
                // Example: a 1600px spec with 40px top and bottom padding gives 1520.
                int contentHeight = View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
                ProPaywallActivity acts = (ProPaywallActivity) this.target;
                acts.unusedCount = contentHeight;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
        }
    }
}
