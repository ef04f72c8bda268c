/*
 * Keeps a TextView showing the watched text's current length against a fixed limit of 2000,
 * refreshed on every text change.
 */
package app.aurora;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

// Shows "length / 2000" for the watched text.
public final class CharCounterWatcher implements TextWatcher {
    public final TextView counterView;

    public CharCounterWatcher(TextView counter) {
        this.counterView = counter;
    }

    @Override public final void afterTextChanged(Editable s) {}
    @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // The count is not clamped here, so a 2100-character text shows "2100 / 2000".
        String text = s.length() + " / 2000";
        this.counterView.setText(text);
    }
}
