/*
 * Makes TalkBack treat a row as a checkable radio button, checked when the row's enum value is the
 * current selection. Type 0 compares against an AlertPresetsActivity's selected location; any
 * other type compares against the loader of a PlanOptionView's activity view model.
 */
package app.aurora;

import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RadioButton;

import com.welvabex.auroraalerts.AlertPresetsActivity;

// Announces a selectable row as a radio button, checked when its value is the selected one.
public final class RadioAccessibilityDelegate extends View.AccessibilityDelegate {
    /**
     * 0 means checkTarget is an AlertPresetsActivity; any other value means a PlanOptionView.
     */
    public final int delegateType;
    public final Enum enumValue;
    public final KeyEvent.Callback checkTarget;

    public RadioAccessibilityDelegate(KeyEvent.Callback e, Enum val, int type) {
        this.delegateType = type;
        this.checkTarget = e;
        this.enumValue = val;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
        switch (this.delegateType) {
            case 0:
                // The base info is filled first so the class name and checked state set below
                // override it.
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setClassName(RadioButton.class.getName());
                info.setCheckable(true);
                // Checked is recomputed each time the node info is built, so it follows the
                // current selection; == compares enum constants by identity.
                info.setChecked(((AlertPresetsActivity) this.checkTarget).state.location == (AlertPreset) this.enumValue);
                return;
            default:
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setClassName(RadioButton.class.getName());
                info.setCheckable(true);
                info.setChecked(((PlanOptionView) this.checkTarget).activity.viewModel.loader == (SubscriptionPeriod) this.enumValue);
                return;
        }
    }
}
