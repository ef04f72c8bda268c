/*
 * Handles the buttons of the widget configuration screen according to action. Action 1 saves app
 * settings for this widget, updates the widget, schedules its job, and finishes with RESULT_OK and
 * the widget id. Any other action just finishes without setting a result here.
 */
package app.aurora;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.welvabex.auroraalerts.AuroraWidgetConfigureActivity;
import com.welvabex.auroraalerts.AuroraWidgetJob;

public final class WidgetConfigClickListener implements View.OnClickListener {
   public final int action;
   public final AuroraWidgetConfigureActivity configureActivity;

   public WidgetConfigClickListener(AuroraWidgetConfigureActivity activity, int action) {
      this.action = action;
      configureActivity = activity;
   }

   @Override
   public final void onClick(View view) {
      final AuroraWidgetConfigureActivity activity = configureActivity;

      if (action != 0) {
         if (action != 1) {
            int i = AuroraWidgetConfigureActivity.RESULT_CANCELED;
            activity.finish();
            return;
         }
         SettingsUtils.saveWidgetSettings(activity, activity.widgetId, "app", null, false);

         AuroraWidgetHelper.updateWidget(activity.widgetId, activity, null);
         AuroraWidgetJob.scheduleJob(activity);

         Intent resultValue = new Intent()
               .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.widgetId);

         // -1 is RESULT_OK, and the id extra tells the host which widget was configured.
         activity.setResult(-1, resultValue);
         activity.finish();
         return;
      }
      int i = AuroraWidgetConfigureActivity.RESULT_CANCELED;
      activity.finish();
   }
}
