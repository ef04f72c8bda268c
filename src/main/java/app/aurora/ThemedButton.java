/*
 * Builds a pill-shaped gradient button with a tinted store icon before its label, in a compact
 * dark variant and a larger light one. The constructor sets text, colors, sizes and padding in
 * density-independent units through dp. onLayout then widens the side padding so that icon and
 * label sit centered together.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.welvabex.auroraalerts.R;

public final class ThemedButton extends AppCompatButton {

    public final boolean dark;

    public ThemedButton(Context ctx, boolean dark) {
        super(ctx, null);
        this.dark = dark;
        ThemedButton marker = this;
        // Text and icon share this color; the dark variant uses smaller text, height, padding,
        // icon and gap throughout.
        int ink = dark ? 0xff001e12 : 0xff00291f;

        marker.setText(R.string.try_google_play);
        marker.setAllCaps(false);
        marker.setTextColor(ink);
        marker.setTextSize(dark ? 13f : 17f);
        marker.setTypeface(null, Typeface.BOLD);
        marker.setIncludeFontPadding(false);
        int[] colors = dark
                ? new int[]{0xff00d647, 0xff00f2ad}
                : new int[]{0xff4ffab0, 0xff38d9cc, 0xff7aabff};
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // Corners: 100dp (fully rounded pill)
        g.setCornerRadius(marker.dp(100));

        // Both tint clears keep the theme's background tint from recoloring the gradient.
        ViewCompat.setBackgroundTintList(marker, null);
        marker.setBackgroundTintList(null);
        marker.setBackground(g);

        ThemedButton marker4 = marker;
        // View and TextView keep separate minimum heights and the larger one applies, so both are
        // set; the widths are zeroed so the theme's default minimum does not widen the button.
        marker4.setMinimumHeight(marker4.dp(dark ? 36 : 40));
        ThemedButton marker5 = marker;
        marker5.setMinHeight(marker5.dp(dark ? 36 : 40));
        ThemedButton marker9 = marker;
        marker9.setMinWidth(0);
        ThemedButton marker51 = marker;
        marker51.setMinimumWidth(0);
        ThemedButton marker6 = marker;
        marker6.setPadding(marker6.dp(dark ? 9 : 16), marker6.dp(7), marker6.dp(!dark ? 16 : 9), marker6.dp(7));

        // Storefront icon beside the label.
        int iconRes = dark ? R.drawable.ic_play_store : R.drawable.ic_storefront;
        // mutate gives this button its own drawable state, so the tint does not reach other users
        // of the same resource.
        Drawable icon = ContextCompat.getDrawable(ctx, iconRes).mutate();
        icon.setTint(ink);
        ThemedButton marker7 = marker;
        int iSz = marker7.dp(!dark ? 24 : 16);
        icon.setBounds(0, 0, iSz, iSz);
        marker7.setCompoundDrawablesRelative(icon, null, null, null);

        ThemedButton marker8 = marker;
        marker8.setCompoundDrawablePadding(marker8.dp(dark ? 5 : 8));
    }

    public final int dp(int value) {
        return AppUtils.dpToPx(getContext(), value);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Center label and icon together.
        super.onLayout(changed, l, t, r, b);
        Drawable[] relCT = getCompoundDrawablesRelative();
        Drawable icon = relCT[0];
        // Content width: text plus icon and its padding
        int textW = Math.round(getPaint().measureText(getText().toString()));
        int iconW = icon != null ? icon.getBounds().width() + getCompoundDrawablePadding() : 0;
        int content = textW + iconW;
        // Equal padding on each side, never below the minimum.
        int base = dark ? 9 : 16;
        // Example: a width of 300 px, text of 150 px and an icon of 48 px plus 24 px padding give
        // content 222 and padding 39 per side, unless dp(base) is larger.
        int want = Math.max(dp(base), (getWidth() - content) / 2);
        // Padding is reset only when it differs, so the layout pass this triggers does not repeat
        // once the values match.
        if (getPaddingLeft() != want || getPaddingRight() != want) {
            super.setPadding(want, dp(7), want, dp(7));
        }
    }

}
