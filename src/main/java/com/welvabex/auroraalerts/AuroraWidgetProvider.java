package com.welvabex.auroraalerts;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.aurora.AuroraWidgetHelper;
import app.aurora.SettingsUtils;

/**
 * Aurora summary widget (widgetProviders[0]); the compact and night widgets extend it. Drawing is
 * AuroraWidgetHelper.updateWidget, which picks the layout from the provider of the id; fetching
 * is AuroraWidgetJob. A WIDGET_REFRESH broadcast (the widget's refresh button) redraws that widget
 * from the cache and schedules a fetch.
 */
public class AuroraWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "com.welvabex.auroraalerts.WIDGET_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AuroraWidgetHelper.updateWidget(widgetId, context, null);
            }
            AuroraWidgetJob.scheduleJob(context);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            AuroraWidgetHelper.updateWidget(widgetId, context, null);
        }
        AuroraWidgetJob.scheduleJob(context);
    }

    /** Sizes drive the text fitting, so a resize redraws the widget. */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        AuroraWidgetHelper.updateWidget(widgetId, context, null);
    }

    /** Drops the per-widget settings ("widget.<id>.*") that SettingsUtils.saveWidgetSettings wrote. */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences prefs = SettingsUtils.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (int widgetId : appWidgetIds) {
            String prefix = "widget." + widgetId + '.';
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(prefix)) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }
}
