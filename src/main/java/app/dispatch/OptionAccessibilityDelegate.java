package app.dispatch;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RadioButton;

import app.aurora.RadioOptionView;

/**
 * Accessibility for a selectable row; kind 1 is a plan row of the paywall's plan selector
 * (RadioOptionView), announced once as a radio button that is checked when its plan is chosen.
 */
public final class OptionAccessibilityDelegate extends View.AccessibilityDelegate {
    public final Object target;
    public final int kind;

    public OptionAccessibilityDelegate(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(RadioButton.class.getName());
        info.setCheckable(true);
        info.setChecked(((RadioOptionView) target).radio.isChecked());
    }
}
