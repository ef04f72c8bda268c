package com.welvabex.auroraalerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.aurora.AppPrefs;
import app.aurora.FcmRegistrar;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the backend's alert pushes. A new token is stored, which marks it for registration and
 * schedules the registration job; a message is shown as a notification on the alert channel (id and
 * name R.string.welvabex_channel_name, the id AlertSettings checks). Tapping it opens MainActivity
 * with the extras AnalyticsManager.handleIntent reads for a notification open.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /** At app start: creates the alert channel and fetches the messaging token. */
    public static void initialize(AuroraAlerts app) {
        createChannel(app);
        FcmRegistrar.fetchFcmToken(app, null);
    }

    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String name = context.getString(R.string.welvabex_channel_name);
        manager.createNotificationChannel(new NotificationChannel(name, name, NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    public void onNewToken(String token) {
        AppPrefs.getInstance(this);
        AppPrefs.saveTagToken(token);
    }

    /**
     * Data keys: "title", "body" (or "message"), "type" and "id"; a notification payload's title and
     * body are used when the data has none.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification shown = message.getNotification();
        String title = data.get("title");
        if (title == null && shown != null) title = shown.getTitle();
        if (title == null) title = getString(R.string.app_name);
        String body = data.containsKey("body") ? data.get("body") : data.get("message");
        if (body == null && shown != null) body = shown.getBody();
        String id = data.get("id") != null ? data.get("id") : message.getMessageId();
        showAlert(this, title, body, data.get("type"), id, message.getMessageId());
    }

    public static void showAlert(Context context, String title, String body, String type, String id, String messageId) {
        createChannel(context);
        Intent open = new Intent(context, MainActivity.class)
                .setAction(context.getPackageName() + ".NOTIFICATION." + (id == null ? "" : id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("from_notification", true)
                .putExtra("notification_type", type)
                .putExtra("notification_id", id);
        if (messageId != null) open.putExtra("google.message_id", messageId);
        int notificationId = id == null ? 0 : id.hashCode();
        PendingIntent tap = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.welvabex_channel_name))
                .setSmallIcon(R.drawable.ic_alert_active)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(tap);
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException noPermission) {
            // POST_NOTIFICATIONS not granted: the alert status dialog offers to fix that.
        }
    }
}
