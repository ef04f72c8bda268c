/*
 * Shows a rating dialog with a centered horizontal row of five star buttons above a title, a
 * message and a Cancel button. Each star carries its number, 1 to 5, and hands it with the maximum
 * 5 and this fragment to a ClickActionListener; the Cancel button has no listener, so it only
 * closes the dialog.
 */
package app.aurora;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;

import app.actions.ClickActionListener;

import com.welvabex.auroraalerts.R;

public class RatingDialogFragment2 extends DialogFragment {
    public boolean dismissOnTouch;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(requireContext(), R.style.ThemeOverlay_Aurora_RatingDialog);
        LinearLayout container = new LinearLayout(themedContext);
        // Orientation 0 is HORIZONTAL and gravity 17 is CENTER.
        container.setOrientation(0);
        container.setGravity(17);
        container.setPadding(dp(8), dp(16), dp(8), dp(16));
        TypedValue ripple = new TypedValue();
        // resolveRefs true makes resourceId the drawable of the theme's borderless ripple.
        themedContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        for (int star = 1; star <= 5; star++) {
            AppCompatImageButton starButton = new AppCompatImageButton(themedContext, null);
            starButton.setImageResource(R.drawable.ic_rating_star_24dp);
            starButton.setColorFilter(Color.rgb(255, 205, 72));
            starButton.setBackgroundResource(ripple.resourceId);
            starButton.setPadding(dp(6), dp(6), dp(6), dp(6));
            starButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The content description is formatted with the star number for accessibility
            // services.
            starButton.setContentDescription(getString(R.string.rating_star_accessibility, star));
            starButton.setOnClickListener(new ClickActionListener(star, 5, this));
            // Each button is 48 by 48 dp, with 6 dp padding around the icon.
            container.addView(starButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(themedContext);
        dialogBuilder.setTitle(R.string.rate_title);
        dialogBuilder.setMessage(R.string.rate_message);
        dialogBuilder.setView(container);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        return dialogBuilder.create();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 48 dp becomes 132 px.
     */
    public final int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
