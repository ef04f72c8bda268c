package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.welvabex.auroraalerts.AgainstStandIn;
import com.welvabex.auroraalerts.AlertPresetsActivity;
import com.welvabex.auroraalerts.AppHost;
import com.welvabex.auroraalerts.AsUser;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.MyFirebaseMessagingService;
import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The Alerts tab and its thresholds, status dialog, notification window, presets, push. */
@RunWith(RobolectricTestRunner.class)
public class AlertsJobTest extends AgainstStandIn {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The host's part, as in the start command: Firebase set up, the push token handed over.
        AppHost.startProcess(RuntimeEnvironment.getApplication());
        AppHost.giveToken(RuntimeEnvironment.getApplication(), "host-token-7");
        newProcess();
    }

    @After
    public void tearDown() {
        AppHost.endProcess();
    }

    /** Drops the app's statics an earlier test's app left in this JVM, as a new process has none. */
    private void newProcess() {
        AppPrefs.instance = null;
        AppPrefs.getInstance(context);
        FcmRegistrar.currentToken = null;
        FcmRegistrar.pendingCallbacks.clear();
        SettingsSync.pendingTasks.clear();
        resetSync();
    }

    /** Drops whatever the app has queued, so that a test sees only its own requests. */
    private static void resetSync() {
        SettingsSync.requestQueue.clear();
        SettingsSync.pendingState = null;
    }

    /** Idles the main looper while background work answers, until the condition holds. */
    private static boolean settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** What the stand-in server has stored for the token (settings.php echoes it as "device"). */
    private JSONObject storedSettings(String token) throws Exception {
        URL url = new URL(server.baseUrl() + "/service.example/api/android/settings.php?token=" + token);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("device");
        }
    }

    /** Starts the main screen, waits until the host's token is registered, and taps the Alerts tab. */
    private static SettingsFragment2 openAlertsTab() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("token registered", settle(() -> "host-token-7".equals(AppPrefs.getTagToken())
                && !AppPrefs.getPrefs().getBoolean("fcm_registration_pending", true)));
        activity.findViewById(R.id.tab_alerts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    /**
     * The start registers the host's token; the Alerts tab opens from the bottom navigation; a
     * locked threshold springs back with its toast; the free weekly-outlook switch reaches the server.
     */
    @Test
    public void alertsTabFromMainActivity() throws Exception {
        SettingsFragment2 alerts = openAlertsTab();
        assertTrue(alerts.isResumed());

        int before = alerts.ovationBar.getProgress();
        long now = android.os.SystemClock.uptimeMillis();
        alerts.ovationBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        alerts.ovationBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 10, 0));
        assertEquals(before, alerts.ovationBar.getProgress());
        assertEquals(context.getString(R.string.alert_setting_locked), ShadowToast.getTextOfLatestToast());

        alerts.requireView().findViewById(R.id.switchWeekly).performClick();
        assertTrue("weekly outlook sent", settle(() -> SettingsSync.requestQueue.isEmpty() && SettingsSync.pendingState == null));
        assertEquals("0", storedSettings("host-token-7").getString("weekly_outlook"));
        assertFalse("kept after the sync", AppPrefs.isWeeklyOutlookEnabled());

        // Paid (set here by the test alone): the daily repeat under each threshold sends that alert's flag.
        AppPrefs.getPrefs().edit().putString("com.example.auroraalerts.all", "1").commit();
        MainActivity activity = (MainActivity) alerts.requireActivity();
        activity.findViewById(R.id.tab_alerts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        alerts = (SettingsFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.container_main);
        CheckBox auroraRepeat = checkBoxAfter(alerts.ovationBar);
        assertTrue(auroraRepeat.isEnabled());
        auroraRepeat.performClick();
        assertTrue("aurora-chance repeat sent", settle(() -> SettingsSync.requestQueue.isEmpty() && SettingsSync.pendingState == null));
        assertEquals("1", storedSettings("host-token-7").optString("localAlertReduceRepeats"));
        assertFalse("Kp flag untouched", "1".equals(storedSettings("host-token-7").optString("kpAlertReduceRepeats")));
        checkBoxAfter(alerts.kpBar).performClick();
        assertTrue("Kp repeat sent", settle(() -> SettingsSync.requestQueue.isEmpty() && SettingsSync.pendingState == null));
        assertEquals("1", storedSettings("host-token-7").optString("kpAlertReduceRepeats"));
    }

    /** The first check box the layout places after a threshold's slider, as the tab reads from top to bottom. */
    private static CheckBox checkBoxAfter(View slider) {
        ViewGroup parent = (ViewGroup) slider.getParent();
        for (int i = parent.indexOfChild(slider) + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof CheckBox) return (CheckBox) child;
            if (child instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    if (((ViewGroup) child).getChildAt(j) instanceof CheckBox) return (CheckBox) ((ViewGroup) child).getChildAt(j);
                }
            }
        }
        throw new AssertionError("no check box after the slider");
    }

    /** With notifications allowed the dialog lists the alert rows; locked rows carry a lock button. */
    @Test
    public void alertStatusDialogShowsLockedRows() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertSetupDialog dialog = new AlertSetupDialog();
        dialog.show(activity.getSupportFragmentManager(), "notification-status");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog.contentLayout.findViewById(R.id.settingsRowUnlock));
        assertNotNull("ovation row is locked", dialog.contentLayout.findViewById(R.id.settingsStormsInfoBtn));
        assertNotNull(dialog.contentLayout.findViewById(R.id.settingsRepeatCheckBox));
    }

    /** A window set from the Alerts tab is kept and reaches the server (time=1); a short one asks first. */
    @Test
    public void notificationWindowReachesServerOrWarnsWhenShort() throws Exception {
        SettingsFragment2 alerts = openAlertsTab();
        alerts.requireView().findViewById(R.id.alert_nav_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationWindowDialog dialog = (NotificationWindowDialog) alerts.getParentFragmentManager().findFragmentByTag("notification-times");
        // As the start and end time pickers set them.
        dialog.startMinute = 60;
        dialog.endMinute = 90;
        dialog.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog.getChildFragmentManager().findFragmentByTag("short-notification-window"));
        assertTrue("nothing saved yet", AppPrefs.getPrefs().getInt("TimeStart", -1) != 60);

        dialog.endMinute = 600;
        dialog.saveButton.performClick();
        assertTrue("window sent", settle(() -> SettingsSync.requestQueue.isEmpty() && SettingsSync.pendingState == null));
        JSONObject stored = storedSettings("host-token-7");
        assertEquals("1", stored.getString("time"));
        assertEquals("60", stored.getString("startTime"));
        assertEquals(600, AppPrefs.getPrefs().getInt("TimeEnd", 0));
    }

    /** The presets screen opens from the Alerts tab; applying a preset without Pro opens the paywall and sends nothing. */
    @Test
    public void presetsFromAlertsTabOpenPaywallWithoutPro() throws Exception {
        SettingsFragment2 alerts = openAlertsTab();
        alerts.requireView().findViewById(R.id.alert_nav_presets).performClick();
        Intent presets = shadowOf(alerts.requireActivity()).getNextStartedActivity();
        AlertPresetsActivity activity = Robolectric.buildActivity(AlertPresetsActivity.class, presets).setup().get();
        resetSync();
        activity.findViewById(R.id.alert_presets_strong).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlertPreset.STRONG, activity.state.location);
        activity.findViewById(R.id.action_submit).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProPaywallActivity.class.getName(), started.getComponent().getClassName());
        assertNull(SettingsSync.requestQueue.peek());
    }

    /** A push message posts the alert notification; a new token is stored and queued for registration. */
    @Test
    public void pushMessagePostsNotificationAndNewTokenSchedulesRegistration() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m-1")
                .addData("title", "Aurora alert").addData("body", "Kp 6 expected").addData("type", "kp").addData("id", "42").build());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification("42".hashCode());
        assertNotNull(shown);
        assertEquals("Aurora alert", shadowOf(shown).getContentTitle().toString());
        assertNotNull(manager.getNotificationChannel(context.getString(R.string.welvabex_channel_name)));

        service.onNewToken("token-2");
        assertEquals("token-2", AppPrefs.getTagToken());
        assertTrue(AppPrefs.getPrefs().getBoolean("fcm_registration_pending", false));
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(1096110662));
    }

    /** Rules every queued settings request passes (SettingsUtils.parseSettingsUrl). */
    @Test
    public void settingsUrlRules() throws Exception {
        String ok = "https://service.example/api/android/settings.php?android=1&token=t&weekly_outlook=1&ovationType=overhead&localAlertReduceRepeats=1";
        assertEquals("1", SettingsUtils.parseSettingsUrl(ok).get(KeyNames.paramKey(1)));
        expectError("INVALID_ENDPOINT", ok.replace("service.example", "app-backend.example"));
        expectError("TOKEN_REQUIRED", ok.replace("token=t", "token=null"));
        expectError("INVALID_REPEAT_FLAG", ok.replace("ReduceRepeats=1", "ReduceRepeats=yes"));
        expectError("INVALID_NOTIFICATION_WINDOW", ok + "&startTime=60");
    }

    private static void expectError(String code, String url) throws Exception {
        try {
            SettingsUtils.parseSettingsUrl(url);
            fail(code);
        } catch (ApiException e) {
            assertEquals(code, e.message);
        }
    }
}
