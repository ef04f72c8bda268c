/*
 * Click handler shared by two screens; kind chooses the branch, and the generic fields are read
 * differently in each branch. Kind 0 saves a widget configuration: it reads the location mode from
 * a spinner and a flag from a radio group, stores them through SettingsUtils, refreshes the
 * widget, schedules its job and finishes the activity with the widget id. Any other kind toggles
 * an InfoFragment section, records its label in the fragment's expanded set, and updates the arrow
 * rotation and the accessibility state description.
 */
package app.aurora;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.welvabex.auroraalerts.AuroraWidgetConfigureActivity;
import com.welvabex.auroraalerts.AuroraWidgetJob;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;

public final class SaveClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick, and with it how target, container, data, indicator and button
     * are cast.
     */
    public final int kind;
    public final Object target;
    public final ViewGroup container;
    public final Object data;
    public final View indicator;
    public final View button;

    public SaveClickListener(Object target, ViewGroup container, Object data, View indicator, View button, int i) {
        this.kind = i;
        this.target = target;
        this.container = container;
        this.data = data;
        this.indicator = indicator;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        View button = this.button;
        View indicator = this.indicator;
        Object data = this.data;
        ViewGroup container = this.container;
        Object target = this.target;
        switch (kind) {
            case 0:
                int configState = AuroraWidgetConfigureActivity.configState;
                AuroraWidgetConfigureActivity activity = (AuroraWidgetConfigureActivity) target;
                activity.getClass();
                int selectedItemPosition = ((Spinner) container).getSelectedItemPosition();
                // Spinner position 0 is app, 1 is gps and anything higher is fixed. For fixed,
                // data is a table whose row is position minus one, e.g. position 3 uses row 2.
                String locationMode = selectedItemPosition == 0 ? "app" : selectedItemPosition == 1 ? "gps" : "fixed";
                // The flag is true only when the given radio button is the checked one in the
                // group.
                boolean isChecked = ((RadioGroup) indicator).getCheckedRadioButtonId() == ((RadioButton) button).getId();
                String[] locationData = null;
                if (selectedItemPosition > 1)
                    locationData = ((String[][]) data)[selectedItemPosition - 1];
                SettingsUtils.saveWidgetSettings(activity, activity.widgetId, locationMode, locationData, isChecked);
                AuroraWidgetHelper.updateWidget(activity.widgetId, activity, null);
                AuroraWidgetJob.scheduleJob(activity);
                Intent doneIntent = new Intent().putExtra("appWidgetId", activity.widgetId);
                // -1 is Activity.RESULT_OK, and the appWidgetId extra tells the host which widget
                // was configured.
                activity.setResult(-1, doneIntent);
                activity.finish();
                return;
            default:
                ExecutorService execService = InfoFragment.executor;
                InfoFragment infoFragment = (InfoFragment) target;
                infoFragment.getClass();
                LinearLayout linearLayout = (LinearLayout) container;
                // 0 is View.VISIBLE, so a visible body is being collapsed and its label removed
                // from expandedSections, while a hidden one is added. The body then becomes GONE
                // (8) or VISIBLE, and the arrow turns to 0 or 180 degrees.
                boolean visible = linearLayout.getVisibility() == 0;
                String title = ((OptionGroup) data).label;
                HashSet expandedTitles = infoFragment.expandedSections;
                if (!visible) {
                    expandedTitles.add(title);
                } else {
                    expandedTitles.remove(title);
                }
                linearLayout.setVisibility(visible ? 8 : 0);
                float indicatorRotation = visible ? 0.0F : 180.0F;
                ((TextView) indicator).setRotation(indicatorRotation);
                // The state description switches with the new state, read from one of two string
                // resources.
                int tipRes = visible ? 2131952199 : 2131952202;
                String description = infoFragment.getString(tipRes);
                LinearLayout headerLayout = (LinearLayout) button;
                ViewCompat.setStateDescription(headerLayout, description);
        }
    }
}
