/*
 * Inherits everything from AuroraWidgetProvider; only its class name differs.
 */
package com.welvabex.auroraalerts;

public class AuroraNightWidgetProvider extends AuroraWidgetProvider {
}
