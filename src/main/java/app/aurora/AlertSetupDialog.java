/*
 * Builds the alert settings dialog in code and rebuilds its view tree whenever the settings it
 * shows change. onCreateDialog creates a rounded scroll container with one vertical content layout
 * and fills it through refreshContent. refreshContent loads AlertSettings, notification permission
 * and an init flag, and joins them into a fingerprint string. It rebuilds the layout only when
 * that string differs from lastState; otherwise, and after every rebuild that shows the alert
 * rows, it calls updateSwitchStates to set the two daily repeat checkboxes from stored
 * preferences. onStart and onStop register and unregister a preference listener, and onStop also
 * drops callbacks queued on mainHandler.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.dispatch.ApiClient;

import java.util.Arrays;

/**
 * Dialog fragment whose content is rebuilt from scratch instead of inflated, so every view id it
 * uses is set by hand during refreshContent.
 */
public class AlertSetupDialog extends DialogFragment {
    /**
     * Per-row tables: rows 0 to 3 index CU_ROW_IDS, CU_ICONS, CU_TITLES and ACTIVE_BTN_IDS in
     * parallel, so each needs four entries.
     */
    private static final int[]    CU_ROW_IDS = {
            R.id.settingsRowUnlock, R.id.settingsRowStorms, R.id.settingsRowAll, R.id.settingsRowChange
    };
    private static final int[]    CU_ICONS   = {
            R.drawable.ic_unlock, R.drawable.ic_launcher_foreground, R.drawable.ic_all, R.drawable.ic_change
    };
    private static final int[]    CU_TITLES  = {
            R.string.dialog_item_all,
            R.string.dialog_item_change,
            R.string.dialog_item_storms,
            R.string.dialog_item_unlock
    };

    /**
     * Lock-button ids for rows that are not unlocked; entry 0 is never read, because
     * refreshContent treats row 0 as unlocked in every case.
     */
    private static final int[] ACTIVE_BTN_IDS = {
            0, R.id.settingsStormsInfoBtn, R.id.settingsAllInfoBtn, R.id.settingsChangeInfoBtn
    };

    /**
     * Main-thread handler for refreshes posted from other threads; onStop clears everything queued
     * on it.
     */
    public final Handler  mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout   contentLayout;
    /**
     * Fingerprint of the inputs behind the last full rebuild; null forces the next refreshContent
     * to rebuild.
     */
    public String         lastState;

    /**
     * busy makes refreshContent return at once, and rebuilding makes nested updateSwitchStates
     * calls return; the only other use of dirty is that onResume clears it.
     */
    public boolean   dirty, busy, rebuilding;
    /**
     * Run once after the dialog is dismissed, then cleared.
     */
    public       DeferredStartupTask pendingDismiss;

    /**
     * Registered in onStart and unregistered in onStop, so it only hears preference changes while
     * the dialog is started.
     */
    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 9);

    /**
     * Registered in a field initializer because registerForActivityResult has to be called before
     * the fragment reaches the created state.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ApiClient(this, 10));

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Clearing the fingerprint makes the refreshContent call below rebuild the new content
        // layout fully.
        lastState = null;
        Context context = requireContext();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        BottomSheetScrollView scroll = new BottomSheetScrollView(this, context, 0);
        scroll.setId(R.id.settingsScroll);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setPadding(dp(18), dp(18), dp(18), dp(18));
        // Clips the children to the background's outline, so content cannot draw past the rounded
        // corners.
        scroll.setClipToOutline(true);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-100656594, -100660458});
        bg.setCornerRadius(dp(20));
        bg.setStroke(Math.max(1, dp(1)), -872378369);
        scroll.setBackground(bg);
        contentLayout = new LinearLayout(context);
        contentLayout.setId(R.id.settingsContent);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(contentLayout, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true);
        // Fills contentLayout before the dialog is returned, so the first frame already shows
        // content.
        refreshContent();
        return dialog;
    }

    public final AppCompatButton createActionButton(String text, Runnable onClick) {
        AppCompatButton b = AppUtils.createActionButton(requireContext(), onClick);
        b.setText(text);
        return b;
    }

    /**
     * Adds a view full width to contentLayout with a top margin given in dp.
     */
    public final void addWithTopMargin(View view, int topMarginDp) {
        LinearLayout.LayoutParams lp = fullWidthParams();
        lp.topMargin = dp(topMarginDp);
        contentLayout.addView(view, lp);
    }

    /**
     * Adds a thin separator with 12 dp above and below it.
     */
    public final void addDivider() {
        View d = new View(requireContext());
        d.setBackgroundColor(645770201);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(-1, Math.max(1, dp(1) / 2));
        lp.topMargin    = dp(12);
        lp.bottomMargin = dp(12);
        contentLayout.addView(d, lp);
    }

    public final ImageView createIconView() {
        ImageView iv = new ImageView(requireContext());
        iv.setImageResource(R.drawable.ic_launcher_foreground);
        iv.setColorFilter(-16740353);
        iv.setPadding(dp(11), dp(11), dp(11), dp(11));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(855671039);
        bg.setStroke(Math.max(1, dp(1)), -16740353);
        iv.setBackground(bg);
        // The value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip this decorative
        // icon.
        iv.setImportantForAccessibility(2);
        return iv;
    }

    public final TextView createTextView(String text, int sp, int color, boolean bold) {
        TextView v = new TextView(requireContext());
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        if (bold) v.setTypeface(null, Typeface.BOLD);
        return v;
    }

    /**
     * Converts dp to pixels through AppUtils; it needs the fragment to be attached because it
     * calls requireContext.
     */
    public final int dp(int dp) {
        return AppUtils.dpToPx(requireContext(), dp);
    }

    public static LinearLayout.LayoutParams fullWidthParams() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    @Override
    public final void onDestroyView() {
        // Nulling the layout makes refreshContent and updateSwitchStates return early once the
        // view is gone, and clearing lastState makes the next view get a full build.
        contentLayout = null;
        lastState     = null;
        super.onDestroyView();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The runnable is taken and cleared before it is posted, so a later dismiss does not run
        // it again; it goes through a fresh Handler, not mainHandler, so onStop's clear does not
        // drop it.
        Runnable r = pendingDismiss;
        pendingDismiss = null;
        if (r != null) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        dirty = false;
        refreshContent();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // In this file getInstance is called with a context before each use of the static
        // getPrefs.
        AppPrefs.getInstance(requireContext());
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        Window win = requireDialog().getWindow();
        if (win == null) return;
        win.setBackgroundDrawableResource(android.R.color.transparent);
        win.setWindowAnimations(0);
        // Width is the smaller of the screen width minus 36 dp and 520 dp. For example, on a 1080
        // px screen where dp multiplies by 3, 1080 − 108 = 972 beats 1560, so the dialog is 972 px
        // wide.
        int maxWidth = getResources().getDisplayMetrics().widthPixels - dp(36);
        win.setLayout(Math.min(maxWidth, dp(520)), -2);
        // Flag value 2 is FLAG_DIM_BEHIND, and together with dimAmount 0.65 it darkens the
        // activity behind the dialog.
        win.addFlags(2);
        android.view.WindowManager.LayoutParams lp = win.getAttributes();
        lp.dimAmount = 0.65f;
        win.setAttributes(lp);
    }

    @Override
    public final void onStop() {
        AppPrefs.getInstance(requireContext());
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        // Drops queued main-thread work, including refreshes posted by refreshContent from other
        // threads, so none of it runs after the dialog stops.
        mainHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    public final void refreshContent() {
        // Does nothing while detached, after onDestroyView, or while busy is set.
        if (!isAdded() || contentLayout == null || busy) return;
        // View work happens only on the main thread; a caller on any other thread posts a
        // DeferredRunnable to the main looper and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DeferredRunnable(this, 0));
            return;
        }
        boolean perm;
        int ace;
        boolean storms, change;

        // Notification access, pause, precise mode, the unlock mask, the enabled-alert mask,
        // per-row details and the schedule summary all come from one AlertSettings load.
        AlertSettings cfg = AlertSettings.load(requireContext());
        perm = cfg.notificationsEnabled;
        storms = cfg.paused;
        change = cfg.precise;
        ace    = cfg.permissionMask;

        int cond = cfg.alertMask;
        String[] dets = cfg.details;
        String dailySummary = cfg.scheduleSummary;

        ImageView statusIcon = (ImageView) requireActivity().findViewById(R.id.settingsButton);
        if (statusIcon != null) {
            StatusIconBinder.applyStatusIcon(statusIcon);
        }
        FragmentActivity act = requireActivity();
        // Decides between an in-app permission request and a message that sends the user to system
        // settings.
        boolean canRequestAndroidPermission     = false;

        // Only on API 33 and up, only while POST_NOTIFICATIONS is not granted (0 is
        // PERMISSION_GRANTED), and only when policy has not revoked it.
        if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(act, "android.permission.POST_NOTIFICATIONS") != 0
                && !act.getPackageManager().isPermissionRevokedByPolicy("android.permission.POST_NOTIFICATIONS", act.getPackageName())) {
            AppPrefs.getInstance(act);
            // Asking again is allowed if the app has never recorded a request or if Android
            // reports that a rationale should be shown.
            canRequestAndroidPermission = !AppPrefs.getPrefs().getBoolean("notifications_permission_requested", false)
                    || ActivityCompat.shouldShowRequestPermissionRationale(act, "android.permission.POST_NOTIFICATIONS");
        }

        boolean stateFlag;
        // The flag is read under the lock on AppUtils.class.
        synchronized (AppUtils.class) {
            stateFlag = AppUtils.initialized;
        }
        // Joins every input that changes the layout, in the order
        // paused/precise/notifications/unlock mask/alert mask/details/summary/can-request/init
        // flag, for example "false/true/true/3/9/[...]/.../false/true".
        StringBuilder st = new StringBuilder()
                .append(storms).append("/").append(change).append("/")
                .append(perm).append("/").append(ace).append("/")
                .append(cond).append("/").append(Arrays.toString(dets))
                .append("/").append(dailySummary).append("/")
                .append(canRequestAndroidPermission).append("/").append(stateFlag);
        String cur = st.toString();
        // With unchanged inputs the view tree is kept and only the checkbox states are refreshed.
        if (cur.equals(lastState)) {
            updateSwitchStates();
            return;
        }
        lastState = cur;
        // Full rebuild: old views go and gravity goes back to START before one of the two layouts
        // is built.
        contentLayout.removeAllViews();
        contentLayout.setGravity(Gravity.START);

        // Without notification access the dialog shows only a centered prompt, and neither the
        // alert rows nor the repeat checkboxes are built.
        if (!perm) {
            contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            contentLayout.addView(createIconView(), new LinearLayout.LayoutParams(dp(46), dp(46)));

            TextView title = createTextView(getString(R.string.alert_permissions_title), 21, -1, true);
            title.setGravity(Gravity.CENTER);
            ViewCompat.setAccessibilityHeading(title, true);
            addWithTopMargin(title, 16);

            // The message and the button text both follow canRequestAndroidPermission, and the
            // same boolean goes into the button's callback.
            TextView msg = createTextView(getString(canRequestAndroidPermission
                    ? R.string.alert_permissions_info : R.string.alert_settings_opens_system), 15, -8541223, false);
            msg.setGravity(Gravity.CENTER);
            addWithTopMargin(msg, 12);

            AppCompatButton btn = createActionButton(getString(canRequestAndroidPermission
                    ? R.string.btn_allow_notifications : R.string.btn_open_notification_settings), new DeferredCallback(this, canRequestAndroidPermission, 3));
            btn.setId(R.id.settingsAllButton);
            addWithTopMargin(btn, 12);

            TextView restart = createTextView(getString(R.string.alert_restart_after_settings), 16, -8541223, true);
            restart.setGravity(Gravity.CENTER);
            restart.setMinHeight(dp(46));
            restart.setFocusable(true);
            restart.setOnClickListener(new DialogClickListener4(this, 0));
            restart.setId(R.id.settingsActivateButton);
            addWithTopMargin(restart, 12);

        } else {
            // Header row: an icon plus a title and a subtitle; the subtitle says alerts are muted
            // when paused is set.
            LinearLayout header = new LinearLayout(requireContext());
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(createIconView(), new LinearLayout.LayoutParams(dp(46), dp(46)));

            LinearLayout headerTexts = new LinearLayout(requireContext());
            headerTexts.setOrientation(LinearLayout.VERTICAL);

            TextView restartTitle = createTextView(getString(R.string.alerts_setting_title), 22, -1, true);
            ViewCompat.setAccessibilityHeading(restartTitle, true);
            headerTexts.addView(restartTitle, fullWidthParams());

            TextView headerSub = createTextView(getString(
                    storms ? R.string.active_muted
                            : R.string.alerts_setts_setup_subtitle), 14, -8541223, false);
            LinearLayout.LayoutParams slp = fullWidthParams();
            slp.topMargin = dp(4);
            headerTexts.addView(headerSub, slp);

            LinearLayout.LayoutParams headerTextsParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            headerTextsParams.leftMargin = dp(16);
            header.addView(headerTexts, headerTextsParams);
            contentLayout.addView(header, fullWidthParams());
            addDivider();

            for (int i = 0; i < 4; i++) {
                // row 0 uses bit 8 of the enabled mask, rows 1..3 use bits 1, 2 and 4
                int flag = i == 0 ? 8 : 1 << (i - 1);
                // Row 0 is always unlocked; rows 1 to 3 test bits 1, 2 and 4 of the unlock mask.
                // For example, with ace = 2, only rows 0 and 2 are unlocked.
                boolean unlocked;
                if (i == 0) {
                    unlocked = true;
                } else {
                    unlocked = (ace & (1 << (i - 1))) != 0;
                }
                // A row is on only if it is unlocked, its alert bit is set, and, for row 1,
                // precise mode is on. For example, with ace = 2 and cond = 9, row 0 is on (9 & 8)
                // and row 2 is off (9 & 2 = 0).
                boolean on = unlocked && (cond & flag) != 0
                        && (i != 1 || change);
                LinearLayout row = new LinearLayout(requireContext());
                row.setId(CU_ROW_IDS[i]);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(38));

                ImageView icon = new ImageView(requireContext());
                // Unlocked rows show an on or active alert icon; locked rows show their own icon
                // from CU_ICONS.
                icon.setImageResource(unlocked ? (on ? R.drawable.ic_alert_on : R.drawable.ic_alert_active)
                        : CU_ICONS[i]);
                icon.setColorFilter(on ? -16715687 : -1501713447);
                icon.setImportantForAccessibility(2);
                row.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(38)));

                // Title + subtitle text column
                LinearLayout texts = new LinearLayout(requireContext());
                texts.setOrientation(LinearLayout.VERTICAL);

                TextView title = createTextView(getString(CU_TITLES[i]), 16, -1, true);
                texts.addView(title, fullWidthParams());

                // Subtitle priority: the muted text when paused, then a device hint for row 1
                // without precise mode, then details[i] when on, else the off text; details is
                // indexed by row, so it needs an entry for every row that can be on.
                if (unlocked) {
                    String subText = storms ? getString(R.string.active_muted)
                            : (i == 1 && !change)
                            ? getString(AppUtils.isAlternativeVendor() ? R.string.text_get_changed_devices : R.string.text_get_changed_devices_android)
                            : on ? dets[i]
                            : getString(R.string.alert_off_subtitle);
                    TextView sub = createTextView(subText, 13, -8541223, false);
                    LinearLayout.LayoutParams slp2 = fullWidthParams();
                    slp2.topMargin = dp(4);
                    texts.addView(sub, slp2);

                    // The row speaks as one item (title, state, subtitle), and its text column is
                    // hidden from accessibility together with its children (value 4) so nothing is
                    // read twice.
                    row.setContentDescription(getString(CU_TITLES[i]) + ". "
                            + getString(on ? R.string.dialog_state_on : R.string.dialog_state_off)
                            + ". " + sub.getText());
                    ViewCompat.setScreenReaderFocusable(row, true);
                    texts.setImportantForAccessibility(4);
                }

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                textParams.leftMargin = dp(14);
                row.addView(texts, textParams);

                if (!unlocked) {
                    ThemedButton lockBtn = new ThemedButton(requireContext(), true);
                    // Only rows that are not unlocked get a lock button, with the id taken from
                    // ACTIVE_BTN_IDS.
                    lockBtn.setId(ACTIVE_BTN_IDS[i]);
                    lockBtn.setContentDescription(getString(R.string.btn_locked) + ". "
                            + getString(CU_TITLES[i]));
                    lockBtn.setOnClickListener(new DialogClickListener4(this, 1));
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-2, -2);
                    btnParams.leftMargin = dp(8);
                    row.addView(lockBtn, btnParams);
                }

                contentLayout.addView(row, fullWidthParams());
                // Rows 1 and 2 each get a daily repeat toggle; row 1 maps to condition 1 and the
                // unlock-repeat ids, row 2 to condition 2 and the plain repeat ids.
                if (i == 1 || i == 2) {
                    int condStorms = i == 1 ? 1 : 2;
                    boolean condChange = condStorms == 1;
                    LinearLayout toggleWrapper = new LinearLayout(requireContext());
                    toggleWrapper.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout toggleRow = new LinearLayout(requireContext());
                    toggleRow.setGravity(Gravity.CENTER_VERTICAL);

                    AppCompatCheckBox toggleCb = new AppCompatCheckBox(requireContext(), null);
                    toggleCb.setId(condChange ? R.id.settingsUnlockRepeatCheckBox : R.id.settingsRepeatCheckBox);
                    // Saved view state is turned off for the checkbox, since updateSwitchStates
                    // sets its checked state from preferences after each rebuild.
                    toggleCb.setSaveEnabled(false);
                    toggleCb.setSaveFromParentEnabled(false);
                    toggleCb.setButtonTintList(null);
                    toggleCb.setButtonDrawable(R.drawable.settings_switch_thumb);
                    toggleCb.setPadding(dp(12), 0, dp(12), 0);
                    toggleCb.setContentDescription(getString(R.string.dialog_title_daily_repeat) + ", "
                            + getString(condChange ? R.string.dialog_item_change : R.string.dialog_item_storms));
                    toggleRow.addView(toggleCb, new LinearLayout.LayoutParams(dp(48), dp(48)));

                    TextView toggleLabel = createTextView(getString(R.string.dialog_title_daily_repeat), 16, -1, false);
                    toggleLabel.setId(condChange ? R.id.settingsUnlockRepeatLabel : R.id.settingsRepeatLabel);
                    // Tying the label to the checkbox lets accessibility services announce the
                    // label text for the toggle.
                    toggleLabel.setLabelFor(toggleCb.getId());
                    toggleLabel.setGravity(Gravity.CENTER_VERTICAL);
                    toggleLabel.setMinHeight(dp(48));
                    toggleLabel.setPadding(dp(8), dp(4), 0, dp(4));
                    toggleLabel.setOnClickListener(
                            new ClickDelegateListener(this, condStorms, toggleCb, 1));
                    toggleRow.addView(toggleLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));

                    ImageButton infoButton = new ImageButton(requireContext());
                    infoButton.setId(condChange ? R.id.settingsUnlockRepeatInfoBtn : R.id.settingsRepeatInfoBtn);
                    infoButton.setImageResource(R.drawable.ic_info_outline);
                    infoButton.setColorFilter(-8541223);
                    infoButton.setPadding(dp(10), dp(10), dp(10), dp(10));
                    infoButton.setBackgroundColor(0);
                    infoButton.setContentDescription(getString(R.string.more_info) + ", "
                            + getString(condChange ? R.string.dialog_item_change : R.string.dialog_item_storms));
                    infoButton.setOnClickListener(new InfoDialogClickListener(this, condChange));
                    toggleRow.addView(infoButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

                    toggleWrapper.addView(toggleRow, fullWidthParams());
                    TextView toggleStatus = createTextView("", 12, -8541223, false);
                    toggleStatus.setId(condChange ? R.id.settingsUnlockRepeatStatus : R.id.settingsRepeatStatus);
                    // The value 1 is a polite live region, so changes to the status text are
                    // announced without interrupting speech.
                    toggleStatus.setAccessibilityLiveRegion(1);
                    LinearLayout.LayoutParams statusParams = fullWidthParams();
                    statusParams.leftMargin = dp(56);
                    statusParams.topMargin  = dp(4);
                    toggleWrapper.addView(toggleStatus, statusParams);

                    addWithTopMargin(toggleWrapper, 4);
                    // The change listener is attached only after the checkbox is built; its first
                    // checked value is set later in updateSwitchStates.
                    toggleCb.setOnCheckedChangeListener(
                            new PermissionToggleListener(condStorms, 1, this));
                }

                addDivider();
            }
            LinearLayout dailyRow = new LinearLayout(requireContext());
            dailyRow.setGravity(Gravity.CENTER_VERTICAL);

            ImageView clockIcon = new ImageView(requireContext());
            clockIcon.setImageResource(R.drawable.ic_time);
            clockIcon.setColorFilter(-8541223);
            clockIcon.setImportantForAccessibility(2);
            dailyRow.addView(clockIcon, new LinearLayout.LayoutParams(dp(18), dp(18)));

            TextView dailyText = createTextView(dailySummary, 14, -8541223, false);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, -2, 1.0f);
            dlp.leftMargin = dp(12);
            dailyRow.addView(dailyText, dlp);
            contentLayout.addView(dailyRow, fullWidthParams());

            AppCompatButton dailyBtn = createActionButton(getString(R.string.btn_configure_daily_settings), new DeferredRunnable(this, 1));
            // Reuses the id given to the restart text in the other branch; only one branch is
            // built per rebuild, so the id is never used twice in one tree.
            dailyBtn.setId(R.id.settingsActivateButton);
            addWithTopMargin(dailyBtn, 12);
            // The checkboxes get their values only after the whole tree exists, because
            // updateSwitchStates finds them by id inside contentLayout.
            updateSwitchStates();
        }
    }

    public final void updateSwitchStates() {
        // Returns at once when called again while already running, for example from a
        // checked-change listener fired by setChecked below.
        if (rebuilding || !isAdded() || contentLayout == null) return;
        // The flag is set before any setChecked call, and the finally block clears it even if a
        // lookup throws.
        rebuilding = true;
        try {
            // Condition 1 selects the unlock-repeat views and any other value selects the plain
            // repeat views; a missing checkbox, as in the permission prompt layout, skips that
            // condition.
            for (int condFlag : TextUtil.values(2)) {
                boolean isFirst = condFlag == 1;
                CompoundButton cb = (CompoundButton) contentLayout.findViewById(
                        isFirst ? R.id.settingsUnlockRepeatCheckBox : R.id.settingsRepeatCheckBox);
                if (cb == null) continue;
                boolean available = AuroraWidgetHelper.isProductUnlocked(requireContext(), KeyNames.productId(condFlag));
                Context ctx = requireContext();
                Boolean pendingWidget = NumberParser.getPendingRepeatFlag(ctx, condFlag);
                // A pending value takes priority over the stored preference, and the preference
                // defaults to false.
                cb.setChecked(pendingWidget != null
                        ? pendingWidget
                        : NumberParser.getRepeatPreferences(ctx).getBoolean(NumberParser.repeatKey(condFlag, "value"), false));
                // Unavailable products keep their current checked state but are disabled and drawn
                // at 45% opacity.
                cb.setEnabled(available);
                cb.setAlpha(available ? 1.0f : 0.45f);
                View statusLabel = contentLayout.findViewById(
                        isFirst ? R.id.settingsUnlockRepeatLabel : R.id.settingsRepeatLabel);
                // Label and status views are built in the same wrapper as the checkbox, so once
                // the checkbox is found they are there too.
                statusLabel.setAlpha(available ? 1.0f : 0.45f);
                Boolean repeatSync = NumberParser.getPendingRepeatFlag(requireContext(), condFlag);
                Boolean repeatPending = NumberParser.getVerifiedRepeatValue(requireContext(), condFlag);
                int repeatMsgRes;
                // Status text: syncing while a pending value exists, queued when nothing has been
                // verified yet, hidden otherwise.
                if (repeatSync != null) {
                    repeatMsgRes = R.string.alert_repeat_update_syncing;
                } else if (repeatPending == null) {
                    repeatMsgRes = R.string.alert_repeat_update_queued;
                } else {
                    repeatMsgRes = 0;
                }
                TextView statusView = (TextView) contentLayout.findViewById(
                        isFirst ? R.id.settingsUnlockRepeatStatus : R.id.settingsRepeatStatus);
                statusView.setVisibility(repeatMsgRes == 0 ? View.GONE : View.VISIBLE);
                if (repeatMsgRes != 0) statusView.setText(repeatMsgRes);
                String desc;
                // Description is coming soon when unavailable, otherwise the status message or,
                // when hidden, on/off. For example, no pending value plus a verified value plus a
                // checked box gives "on".
                if (!available) {
                    desc = getString(R.string.dialog_state_coming_soon);
                } else {
                    if (repeatMsgRes == 0) {
                        repeatMsgRes = cb.isChecked() ? R.string.dialog_state_on : R.string.dialog_state_off;
                    }
                    desc = getString(repeatMsgRes);
                }
                ViewCompat.setStateDescription(cb, desc);
            }
        } finally {
            // Cleared in finally so an exception cannot leave later updates blocked.
            rebuilding = false;
        }
    }
}
