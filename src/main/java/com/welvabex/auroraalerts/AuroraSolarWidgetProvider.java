package com.welvabex.auroraalerts;

/**
 * Solar-wind widget (widgetProviders[3]). Declared separately so it has its own layout and
 * provider info; drawing (AuroraWidgetHelper.updateWidget picks the solar layout for index 3),
 * refresh and the fetch job are the same as for the aurora widgets.
 */
public class AuroraSolarWidgetProvider extends AuroraWidgetProvider {
}
