package com.welvabex.auroraalerts;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.aurora.AppPrefs;
import app.aurora.AppUtils;
import app.aurora.SaveClickListener;
import app.aurora.SettingsUtils;
import app.aurora.WidgetConfigClickListener;

/**
 * Chooses the place a widget shows (the location selected in the app, the GPS position, or one
 * saved location) and its main value (horizon or overhead). Save goes through SaveClickListener
 * kind 0, "use app location" through WidgetConfigClickListener action 1, cancel through action 0.
 * The result stays RESULT_CANCELED until a save, so a host that adds the widget drops it on back.
 */
public class AuroraWidgetConfigureActivity extends Activity {
    /** Id of the widget whose configuration screen was opened last. */
    public static int configState = AppWidgetManager.INVALID_APPWIDGET_ID;

    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        configState = widgetId;

        AppPrefs.getInstance(this);
        // Row 0 is the GPS entry; spinner positions 2.. are rows 1.. (see SaveClickListener).
        String[][] locations = AppPrefs.getLocations();
        ArrayList<String> choices = new ArrayList<>();
        choices.add(getString(R.string.widget_location_app));
        choices.add(getString(R.string.widget_location_gps));
        for (int i = 1; i < locations.length; i++) {
            choices.add(locations[i][2]);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(24), dp(22), dp(24));

        TextView title = new TextView(this);
        title.setText(R.string.widget_configure_title);
        title.setTextSize(20.0F);
        root.addView(title);

        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        root.addView(spinner);

        RadioGroup valueGroup = new RadioGroup(this);
        RadioButton horizonButton = new RadioButton(this);
        horizonButton.setId(android.R.id.button1);
        horizonButton.setText(2131952989);
        RadioButton overheadButton = new RadioButton(this);
        overheadButton.setId(android.R.id.button2);
        overheadButton.setText(2131953001);
        valueGroup.addView(horizonButton);
        valueGroup.addView(overheadButton);
        root.addView(valueGroup);

        // Shows the stored choice: "widget.<id>.mode", ".overhead" and, for "fixed", the saved
        // location with the stored coordinates.
        SharedPreferences prefs = SettingsUtils.getPreferences(this);
        String prefix = "widget." + widgetId + '.';
        String mode = prefs.getString(prefix + "mode", "app");
        int selection = "gps".equals(mode) ? 1 : 0;
        if ("fixed".equals(mode)) {
            for (int i = 1; i < locations.length; i++) {
                if (locations[i][0].equals(prefs.getString(prefix + "lat", null))
                        && locations[i][1].equals(prefs.getString(prefix + "lon", null))) {
                    selection = i + 1;
                }
            }
        }
        spinner.setSelection(selection);
        valueGroup.check(prefs.getBoolean(prefix + "overhead", false) ? overheadButton.getId() : horizonButton.getId());

        Button save = new Button(this);
        save.setText(R.string.widget_configure_save);
        save.setOnClickListener(new SaveClickListener(this, spinner, locations, valueGroup, overheadButton, 0));
        root.addView(save);
        Button useApp = new Button(this);
        useApp.setText(R.string.widget_use_app_location);
        useApp.setOnClickListener(new WidgetConfigClickListener(this, 1));
        root.addView(useApp);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new WidgetConfigClickListener(this, 0));
        root.addView(cancel);

        setContentView(root);
    }

    public int dp(int value) {
        return AppUtils.dpToPx(this, value);
    }
}
