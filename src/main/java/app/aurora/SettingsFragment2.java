/*
 * Shows and edits aurora alert thresholds: six seek bars with coloured number labels, a view-mode
 * radio pair, per-feature alert switches and two per-type checkboxes. onViewCreated and
 * syncControlsFromPrefs copy stored preferences into the controls while updatingControls is set,
 * so saveSettings and ensureUnlocked ignore the events this causes. applySettings reads every
 * control into saveSettings, which rejects changes to locked features, writes the raw values
 * locally and queues a settings request through SettingsSync. A preference listener lives from
 * onStart to onStop, and all label methods share one HSV buffer whose saturation and value are set
 * in onViewCreated.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import app.actions.ClickActionListener;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;

import app.constraints.TaskRunnable;
import app.dispatch.TaskBody;
import com.welvabex.auroraalerts.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kyleduo.switchbutton.SwitchButton;



public class SettingsFragment2 extends Fragment implements FailureListener {
    /**
     * Registered in onStart and removed in onStop; being final, the same instance is passed to
     * both calls, which unregistering requires.
     */
    public final PrefChangeListener prefsListener;
    public SeekBar speedBar;
    public SeekBar bzBar;
    public SeekBar densityBar;
    public SeekBar btBar;
    public SeekBar ovationBar;
    public SeekBar kpBar;
    public SeekBar selectedBar;
    public android.widget.RadioButton overheadRadio;
    public android.widget.RadioButton horizonRadio;
    public SwitchButton ovationSwitch;
    public SwitchButton kpSwitch;
    public SwitchButton solarSwitch;
    public TextView percentText;
    public TextView kpText;
    public TextView speedText;
    public TextView negatedText;
    public TextView btText;
    public TextView densityText;
    public android.widget.Button ovationUnlockButton;
    public android.widget.Button kpUnlockButton;
    public android.widget.Button solarUnlockButton;
    /**
     * Shared colour buffer: each label method overwrites only the hue, so saturation and value
     * must already be 1, as onViewCreated sets them before the first label call.
     */
    public final float[] hsv;
    public boolean ready;
    /**
     * Re-entrancy guard for refreshCheckboxes, which calls setChecked on boxes whose listeners may
     * run while it is still working.
     */
    public boolean refreshingCheckboxes;
    /**
     * While true, saveSettings returns at once and ensureUnlocked returns false, so controls moved
     * by code are not treated as user edits.
     */
    public boolean updatingControls;
    /**
     * Kept so the next purchase toast can cancel this one instead of queueing behind it.
     */
    public android.widget.Toast toast;
    public final ActivityResultLauncher<String> permissionLauncher;

    public SettingsFragment2() {
        this.prefsListener = new PrefChangeListener(this, 1);
        // AndroidX requires result launchers to be registered before the fragment is created, so
        // registration happens in the constructor.
        this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new TaskBody(this, 1));
        this.hsv = new float[3];
        getActivity();
    }

    /**
     * Any bar other than the ovation and kp bars, i.e. speed, bz, density or bt, maps to the solar
     * product.
     */
    public static String packageForBar(SettingsFragment2 fragment, SeekBar seekBar) {
        if (seekBar == fragment.ovationBar) {
            return "com.example.app.ovation";
        }
        if (seekBar == fragment.kpBar) {
            return "com.example.app.kp";
        }
        return "com.example.app.solar";
    }

    /**
     * Order matters: during a programmatic update it fails without checking or showing anything;
     * only a real locked attempt shows the toast, which also resyncs the controls.
     */
    public static boolean ensureUnlocked(SettingsFragment2 fragment, String productId) {
        if (fragment.updatingControls) {
            return false;
        }
        if (AuroraWidgetHelper.isProductUnlocked(fragment.requireContext(), productId)) {
            return true;
        }
        fragment.showPurchaseToast();
        return false;
    }

    /**
     * Empty, so failures reported through FailureListener leave this screen unchanged.
     */
    @Override
    public final void onResult(int code, String message) {
    }

    /**
     * Boxed Boolean switch values are unboxed in the lock checks when force is false, so they must
     * not be null there. With force true, both the lock check and the local write are skipped and
     * only the server request is built.
     */
    public final void saveSettings(int ovation, int kp, int speed, int bz, int density, int bt, Boolean ovationChecked, Boolean kpChecked, Boolean solarChecked, boolean force) {
        String ovationType;
        if (this.updatingControls) {
            return;
        }
        AppPrefs store = AppPrefs.getInstance(requireContext());
        if (this.overheadRadio.isChecked()) {
            ovationType = "overhead";
        } else {
            ovationType = "horizon";
        }
        if (!force) {
            store.getClass();
            // The stored array is read by index: 0 ovation, 1 view mode, 2 kp, 3 speed, 4 bz, 5
            // density, 6 bt, the same layout onViewCreated and syncControlsFromPrefs parse.
            String[] saved = AppPrefs.getOvationSettings();
            // A changed setting of a feature that is not unlocked is rejected
            boolean ovationLocked = !AuroraWidgetHelper.isProductUnlocked(requireContext(), "com.example.app.ovation") && (ovation != Integer.parseInt(saved[0]) || !ovationType.equals(saved[1]) || ovationChecked.booleanValue() != AppPrefs.getBooleanPref("OvationChecked"));
            boolean kpLocked = !AuroraWidgetHelper.isProductUnlocked(requireContext(), "com.example.app.kp") && (kp != Integer.parseInt(saved[2]) || kpChecked.booleanValue() != AppPrefs.getBooleanPref("KpChecked"));
            boolean solarLocked = !AuroraWidgetHelper.isProductUnlocked(requireContext(), "com.example.app.solar") && (speed != Integer.parseInt(saved[3]) || bz != Integer.parseInt(saved[4]) || density != Integer.parseInt(saved[5]) || bt != Integer.parseInt(saved[6]) || solarChecked.booleanValue() != AppPrefs.getBooleanPref("SolarChecked"));
            // One locked feature with a changed value blocks the whole save, including unchanged
            // settings of unlocked features.
            if (ovationLocked || kpLocked || solarLocked) {
                showPurchaseToast();
                return;
            }
        }
        SettingsSync.initState(requireContext());
        store.getClass();
        String token = AppPrefs.getTagToken();
        if (!force) {
            AppPrefs activityStore = AppPrefs.getInstance(getActivity());
            activityStore.getClass();
            // Stores raw bar progress, not the shifted values sent to the server below; commit
            // writes synchronously before the request is built.
            SharedPreferences sharedPreferences = AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("ovation", String.valueOf(ovation));
            edit.putString("ovationType", SettingsUtils.normalizeViewMode(ovationType));
            edit.putString("kp", String.valueOf(kp));
            edit.putString("speed", String.valueOf(speed));
            edit.putString("bz", String.valueOf(bz));
            edit.putString("density", String.valueOf(density));
            edit.putString("bt", String.valueOf(bt));
            edit.commit();
        }
        StringBuilder sb = new StringBuilder("https://service.example/api/android/settings.php?android=1&version=");
        sb.append(Uri.encode("3.4"));
        sb.append("&ovation=");
        sb.append(String.valueOf(ovation));
        sb.append("&ovationType=");
        sb.append(Uri.encode(ovationType));
        sb.append("&kp=");
        sb.append(String.valueOf(kp));
        sb.append("&speed=");
        // Speed is shifted by 300 and bz negated so the server gets the numbers the labels show:
        // progress 150 sends speed=450, progress 5 sends bz=-5.
        sb.append(String.valueOf(speed + 300));
        sb.append("&bz=");
        sb.append(String.valueOf(bz * (-1)));
        sb.append("&density=");
        sb.append(String.valueOf(density));
        sb.append("&bt=");
        sb.append(String.valueOf(bt));
        sb.append("&token=");
        if (token == null) {
            token = "";
        }
        sb.append(Uri.encode(token));
        sb.append("&disabledOvation=");
        // String.valueOf turns the switch states into the text true or false.
        sb.append(String.valueOf(ovationChecked));
        sb.append("&disabledKp=");
        sb.append(String.valueOf(kpChecked));
        sb.append("&disabledSolar=");
        sb.append(String.valueOf(solarChecked));
        sb.append("&weekly_outlook=");
        AppPrefs.getInstance(getActivity()).getClass();
        sb.append(AppPrefs.isWeeklyOutlookEnabled() ? "1" : "0");
        String baseUrl = sb.toString();
        // Each unlock flag is 1 only when unlockStatus returns exactly the string 1, otherwise 0;
        // the flags are appended in a fixed order.
        String ovationUrl = baseUrl + (AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.ovation").equals("1") ? "&unlockOvation=1" : "&unlockOvation=0");
        String kpUrl = ovationUrl + (AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.kp").equals("1") ? "&unlockKp=1" : "&unlockKp=0");
        String solarUrl = kpUrl + (AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.solar").equals("1") ? "&unlockSolar=1" : "&unlockSolar=0");
        String fullUrl = solarUrl + (AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.all").equals("1") ? "&unlockAll=1" : "&unlockAll=0");
        // Without force, a request is queued only if at least one of the four products reports 1.
        // If none does, finishSync runs when SettingsSync has no queued requests and holds a
        // pending state; otherwise nothing happens.
        if (!force && !AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.ovation").equals("1") && !AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.kp").equals("1") && !AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.solar").equals("1") && !AuroraWidgetHelper.unlockStatus(requireContext(), "com.example.app.all").equals("1")) {
            Context context = requireContext();
            if (SettingsSync.requestQueue.isEmpty() && SettingsSync.pendingState != null) {
                SettingsSync.finishSync(context);
                return;
            }
            return;
        }
        SettingsSync.enqueue(requireContext(), fullUrl, "settings", null, null, false);
    }

    /**
     * Always passes force false, so the unlock check applies; the activity's status icon is
     * refreshed after saving.
     */
    public final void applySettings() {
        saveSettings(this.ovationBar.getProgress(), this.kpBar.getProgress(), this.speedBar.getProgress(), this.bzBar.getProgress(), this.densityBar.getProgress(), this.btBar.getProgress(), this.ovationSwitch.isChecked(), this.kpSwitch.isChecked(), this.solarSwitch.isChecked(), false);
        ((MainActivity) getActivity()).updateStatusIcon();
    }

    /**
     * Shows the progress as a number and tints it by position. For a bar with max 100 the hue is
     * -48 + 120 × (max − value) / max: value 0 gives 72, value 20 gives 48, value 60 gives 0
     * (red).
     */
    public final void updateScaledLabel(TextView textView, SeekBar seekBar, int value) {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        textView.setText(sb.toString());
        float[] hsvValues = this.hsv;
        hsvValues[0] = (float) (120.0d - ((1.4d - (((double) seekBar.getMax() - value) / seekBar.getMax())) * 120.0d));
        textView.setTextColor(Color.HSVToColor(hsvValues));
        textView.setAlpha(1.0f);
        // Zero overrides the number with a fixed string resource at half opacity; the colour set
        // above still applies.
        if (value == 0) {
            textView.setText(2131952357);
            textView.setAlpha(0.5f);
        }
    }

    /**
     * Shows the progress negated, e.g. progress 7 displays -7, using the same hue formula as
     * updateScaledLabel.
     */
    public final void updateNegatedLabel(TextView textView, SeekBar seekBar, int value) {
        StringBuilder sb = new StringBuilder();
        sb.append(value * (-1));
        textView.setText(sb.toString());
        textView.setAlpha(1.0f);
        if (value == 0) {
            textView.setText(2131952357);
            textView.setAlpha(0.5f);
        }
        // The hue comes from the raw progress, not the negated display value.
        float[] hsvValues = this.hsv;
        hsvValues[0] = (float) (120.0d - ((1.4d - (((double) seekBar.getMax() - value) / seekBar.getMax())) * 120.0d));
        textView.setTextColor(Color.HSVToColor(hsvValues));
    }

    /**
     * Colours the kp label in three bands: 0 to 4 is green (hue 120), 4 is yellow (60), 5 and
     * above is red (0).
     */
    public final void updateKpLabel(int kp) {
        StringBuilder sb = new StringBuilder("Kp ");
        sb.append(kp);
        this.kpText.setText(sb.toString());
        // The clamp runs after the text is set, so it changes only the colour; Kp 0 and 1 still
        // show their own number.
        if (kp < 2) {
            kp = 2;
        }
        float[] hsvValues = this.hsv;
        if (kp != 0 && kp != 1 && kp != 2 && kp != 3) {
            if (kp != 4) {
                hsvValues[0] = 0.0f;
            } else {
                hsvValues[0] = 60.0f;
            }
        } else {
            hsvValues[0] = 120.0f;
        }
        this.kpText.setTextColor(Color.HSVToColor(hsvValues));
    }

    /**
     * Labels the ovation bar with a percentage and fades from green toward red as it rises.
     */
    public final void updatePercentLabel(SeekBar seekBar, int percent) {
        StringBuilder sb = new StringBuilder();
        sb.append(percent);
        sb.append("%");
        this.percentText.setText(sb.toString());
        // The text keeps the unclamped value while the bar itself is pushed back into 10..90; a
        // move to 95 shows 95% and sets the bar to 90.
        if (percent < 10) {
            seekBar.setProgress(10);
        }
        if (percent > 90) {
            seekBar.setProgress(90);
        }
        // The hue reaches red at 50 and stays there: 10 gives 96, 25 gives 60, 50 or more gives 0.
        if (percent > 50) {
            percent = 50;
        }
        float[] hsvValues = this.hsv;
        hsvValues[0] = (float) (120.0d - ((percent / 50.0d) * 120.0d));
        this.percentText.setTextColor(Color.HSVToColor(hsvValues));
    }

    /**
     * Displays progress plus 300, matching the speed value sent by saveSettings; the colour uses
     * the raw progress and the shared hue formula.
     */
    public final void updateSpeedLabel(TextView textView, SeekBar seekBar, int value) {
        StringBuilder sb = new StringBuilder();
        sb.append(value + 300);
        textView.setText(sb.toString());
        Log.i("seek", String.valueOf(seekBar.getMax()));
        float[] hsvValues = this.hsv;
        hsvValues[0] = (float) (120.0d - ((1.4d - (((double) seekBar.getMax() - value) / seekBar.getMax())) * 120.0d));
        textView.setTextColor(Color.HSVToColor(hsvValues));
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        FirebaseMessaging.getInstance().getToken();
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(2131558431, viewGroup, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs before the view check so unlock changes are applied on every resume.
        updateButtonVisibility();
        final View view = getView();
        if (view == null) {
            return;
        }
        // Posted so the runnable runs later on the UI thread.
        view.post(new TaskRunnable(4, this, view));
    }

    @Override
    public final void onStart() {
        super.onStart();
        NumberParser.updateGpsAgeLabel(getView());
        AppPrefs.getInstance(requireContext()).getClass();
        // Paired with the unregister in onStop so the listener only receives changes while the
        // fragment is started.
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(this.prefsListener);
        // Pulls the latest stored values into the controls in case they changed while the fragment
        // was stopped.
        syncControlsFromPrefs();
    }

    @Override
    public final void onStop() {
        AppPrefs.getInstance(requireContext()).getClass();
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        super.onStop();
    }

    @Override
    public final void onViewCreated(final View view, final Bundle bundle) {
        // Raised for the whole setup so restoring stored values cannot trigger saves; cleared at
        // the end.
        this.updatingControls = true;
        view.findViewById(2131361908).setOnClickListener(new NavClickListener(this, 0));
        view.findViewById(2131361907).setOnClickListener(new NavClickListener(this, 1));
        // Full saturation and brightness for every label colour; only the hue varies per call.
        this.hsv[1] = 1.0f;
        this.hsv[2] = 1.0f;
        this.ovationBar = (SeekBar) view.findViewById(2131362561);
        this.kpBar = (SeekBar) view.findViewById(2131362560);
        this.bzBar = (SeekBar) view.findViewById(2131362558);
        this.btBar = (SeekBar) view.findViewById(2131362557);
        this.speedBar = (SeekBar) view.findViewById(2131362562);
        this.densityBar = (SeekBar) view.findViewById(2131362559);
        this.overheadRadio = (android.widget.RadioButton) view.findViewById(2131361952);
        this.horizonRadio = (android.widget.RadioButton) view.findViewById(2131361953);
        this.ovationUnlockButton = (android.widget.Button) view.findViewById(2131362768);
        this.kpUnlockButton = (android.widget.Button) view.findViewById(2131362767);
        this.solarUnlockButton = (android.widget.Button) view.findViewById(2131362769);
        final android.widget.Button extraButton = (android.widget.Button) view.findViewById(2131362766);
        final android.widget.Button[] unlockButtons = {this.ovationUnlockButton, this.kpUnlockButton, this.solarUnlockButton};
        // All three unlock buttons share one listener kind.
        for (int i = 0; i < 3; i++) {
            unlockButtons[i].setOnClickListener(new NavClickListener(this, 2));
        }
        final TextView firstLabel = (TextView) view.findViewById(2131362701);
        final TextView secondLabel = (TextView) view.findViewById(2131362702);
        (this.ovationSwitch = (SwitchButton) view.findViewById(2131362665)).setSaveFromParentEnabled(false);
        (this.kpSwitch = (SwitchButton) view.findViewById(2131362666)).setSaveFromParentEnabled(false);
        (this.solarSwitch = (SwitchButton) view.findViewById(2131362667)).setSaveFromParentEnabled(false);
        final SwitchButton weeklySwitch = (SwitchButton) view.findViewById(2131362668);
        weeklySwitch.setSaveFromParentEnabled(false);
        AppPrefs.getInstance(requireContext()).getClass();
        // Switches are set without firing events and before their listeners are attached, so
        // restoring state sends nothing.
        weeklySwitch.setCheckedImmediatelyNoEvent(AppPrefs.isWeeklyOutlookEnabled());
        weeklySwitch.setOnCheckedChangeListener(new SettingsToggleListener(this, 0));
        AppPrefs.getInstance(getActivity()).getClass();
        if (AppPrefs.getBooleanPref("OvationChecked")) {
            this.ovationSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            this.ovationSwitch.setCheckedImmediatelyNoEvent(false);
        }
        AppPrefs.getInstance(getActivity()).getClass();
        if (AppPrefs.getBooleanPref("KpChecked")) {
            this.kpSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            this.kpSwitch.setCheckedImmediatelyNoEvent(false);
        }
        AppPrefs.getInstance(getActivity()).getClass();
        if (AppPrefs.getBooleanPref("SolarChecked")) {
            this.solarSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            this.solarSwitch.setCheckedImmediatelyNoEvent(false);
        }
        this.ovationSwitch.setOnCheckedChangeListener(new AlertToggleListener(this, 0));
        this.kpSwitch.setOnCheckedChangeListener(new AlertToggleListener(this, 1));
        this.solarSwitch.setOnCheckedChangeListener(new AlertToggleListener(this, 2));
        ((RadioGroup) view.findViewById(2131362564)).setOnCheckedChangeListener(new RadioChangeListener(this));
        // Adds 10 to the speed bar's current progress; a nonzero stored speed below replaces it.
        this.speedBar.incrementProgressBy(10);
        AppPrefs.getInstance(getActivity()).getClass();
        final String[] saved = AppPrefs.getOvationSettings();
        // A stored "0" leaves the bar at its layout progress, unlike syncControlsFromPrefs, which
        // applies zeros too.
        if (!"0".equals(saved[0])) {
            this.ovationBar.setProgress(Integer.parseInt(saved[0]));
        }
        // Any stored mode other than overhead selects horizon.
        if ("overhead".equals(saved[1])) {
            this.overheadRadio.setChecked(true);
            this.horizonRadio.setChecked(false);
        } else {
            this.overheadRadio.setChecked(false);
            this.horizonRadio.setChecked(true);
        }
        if (!"0".equals(saved[2])) {
            this.kpBar.setProgress(Integer.parseInt(saved[2]));
        }
        if (!"0".equals(saved[3])) {
            this.speedBar.setProgress(Integer.parseInt(saved[3]));
        }
        if (!"0".equals(saved[4])) {
            this.bzBar.setProgress(Integer.parseInt(saved[4]));
        }
        if (!"0".equals(saved[5])) {
            this.densityBar.setProgress(Integer.parseInt(saved[5]));
        }
        if (!"0".equals(saved[6])) {
            this.btBar.setProgress(Integer.parseInt(saved[6]));
        }
        // Text views are bound only here, after the bars; syncControlsFromPrefs exits while
        // percentText is null, so it cannot run against half-built controls.
        this.percentText = (TextView) view.findViewById(2131362425);
        updatePercentLabel(this.ovationBar, this.ovationBar.getProgress());
        this.kpText = (TextView) view.findViewById(2131362170);
        updateKpLabel(this.kpBar.getProgress());
        this.speedText = (TextView) view.findViewById(2131362633);
        updateSpeedLabel(this.speedText, this.speedBar, this.speedBar.getProgress());
        this.negatedText = (TextView) view.findViewById(2131361955);
        updateNegatedLabel(this.negatedText, this.bzBar, this.bzBar.getProgress());
        this.btText = (TextView) view.findViewById(2131361942);
        updateScaledLabel(this.btText, this.btBar, this.btBar.getProgress());
        this.densityText = (TextView) view.findViewById(2131362021);
        updateScaledLabel(this.densityText, this.densityBar, this.densityBar.getProgress());
        updateButtonVisibility();
        // For each type from TextUtil.values(2), type 1 uses one set of view IDs and every other
        // value uses the second set.
        for (final int type : TextUtil.values(2)) {
            final CompoundButton compoundButton = (CompoundButton) view.findViewById((type == 1) ? 2131362510 : 2131362506);
            compoundButton.setSaveFromParentEnabled(false);
            // Saved-state restore is turned off so the boxes always take their state from
            // refreshCheckboxes rather than from a saved instance state.
            compoundButton.setSaveEnabled(false);
            view.findViewById((type == 1) ? 2131362512 : 2131362508).setOnClickListener(new ClickDelegateListener(this, type, compoundButton, 0));
            final View labelView = view.findViewById((type == 1) ? 2131362511 : 2131362507);
            labelView.setContentDescription(getString(2131951648) + ", " + getString((type == 1) ? 2131952349 : 2131952375));
            labelView.setOnClickListener(new ClickActionListener(type, 1, this));
            compoundButton.setOnCheckedChangeListener(new PermissionToggleListener(type, 0, this));
        }
        // Runs after the toggle listeners are set, so its setChecked calls can reach them; the
        // refreshingCheckboxes guard blocks re-entry.
        refreshCheckboxes();
        refreshLocationInfo();
        view.findViewById(2131361909).setOnClickListener(new NavClickListener(this, 3));
        view.findViewById(2131361912).setOnClickListener(new NavClickListener(this, 4));
        // Seek listeners are attached only after the stored progress is applied, so restoring
        // values does not reach them.
        this.ovationBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 2));
        this.kpBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 3));
        this.speedBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 4));
        this.bzBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 5));
        this.btBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 0));
        this.densityBar.setOnSeekBarChangeListener(new SeekBarListener2(this, 1));
        for (final SeekBar seekBar : new SeekBar[]{this.ovationBar, this.kpBar, this.speedBar, this.bzBar, this.btBar, this.densityBar}) {
            // Every bar also gets a touch listener bound to that bar.
            seekBar.setOnTouchListener(new SeekTouchListener(this, seekBar));
        }
        this.updatingControls = false;
    }

    /**
     * Re-reads every control after a permission result (TaskBody kind 1, ApiClient).
     */
    public final void refreshContent() {
        syncControlsFromPrefs();
    }

    /**
     * Resyncs the controls from preferences first, which undoes the user's change to a locked
     * control, then shows a short toast.
     */
    public final void showPurchaseToast() {
        syncControlsFromPrefs();
        android.widget.Toast toast = this.toast;
        // Cancels the previous toast so repeated attempts don't stack.
        if (toast != null) {
            toast.cancel();
        }
        android.widget.Toast makeText = android.widget.Toast.makeText(requireContext(), 2131951649, 0);
        this.toast = makeText;
        makeText.show();
    }

    public final void updateButtonVisibility() {
        // The switch check guards calls made before onViewCreated has bound the controls.
        if (isAdded() && getView() != null && this.ovationSwitch != null) {
            final String[] productIds = {"com.example.app.ovation", "com.example.app.kp", "com.example.app.solar"};
            final android.widget.Button[] unlockButtons = {this.ovationUnlockButton, this.kpUnlockButton, this.solarUnlockButton};
            final SwitchButton[] switches = {this.ovationSwitch, this.kpSwitch, this.solarSwitch};
            for (int i = 0; i < 3; ++i) {
                final boolean unlocked = AuroraWidgetHelper.isProductUnlocked(this.requireContext(), productIds[i]);
                // Visibility codes 8 and 0 are GONE and VISIBLE: an unlocked feature shows its
                // switch and hides its unlock button, a locked one the reverse.
                unlockButtons[i].setVisibility(unlocked ? 8 : 0);
                switches[i].setVisibility(unlocked ? 0 : 8);
            }
        }
    }

    public final void refreshLocationInfo() {
        if (!isAdded() || this.getView() == null) {
            return;
        }
        final TextView textView = (TextView) this.getView().findViewById(2131361910);
        if (textView == null) {
            return;
        }
        final String location = CountryLookup.displayName(this.requireContext(), WidgetLocation.load(this.requireContext(), -1));
        textView.setText(location);
        this.getView().findViewById(2131361909).setContentDescription(this.getString(2131952256) + ", " + location);
        ShortNotificationDialog.bindPromoView(this.getView().findViewById(2131361911), ScheduleUtils.loadSchedule(this.requireContext()), this.getParentFragmentManager());
        final View pausedView = this.getView().findViewById(2131361912);
        final Context context = this.requireContext();
        final PreferenceMap state = SettingsSync.pendingState;
        // Uses the pending SettingsSync state when there is one, otherwise the current settings;
        // the paused view shows only when alerts_paused is exactly Boolean.TRUE, so a missing or
        // null entry hides it.
        pausedView.setVisibility(Boolean.TRUE.equals((state == null ? SettingsSync.currentSettings(context) : state.snapshot()).get("alerts_paused")) ? 0 : 8);
    }

    public final void refreshCheckboxes() {
        // Returns early on re-entry and when the fragment has no view.
        if (this.refreshingCheckboxes || !this.isAdded() || this.getView() == null) {
            return;
        }
        this.refreshingCheckboxes = true;
        try {
            for (final int type : TextUtil.values(2)) {
                final CompoundButton compoundButton = (CompoundButton) this.getView().findViewById((type == 1) ? 2131362510 : 2131362506);
                if (compoundButton == null) {
                    continue;
                }
                final TextView textView = (TextView) this.getView().findViewById((type == 1) ? 2131362513 : 2131362509);
                final Context context = this.requireContext();
                // A pending flag, when present, wins over the stored preference, which defaults to
                // false.
                final Boolean override = NumberParser.getPendingRepeatFlag(context, type);
                boolean checked;
                if (override != null) {
                    checked = override;
                }
                else {
                    checked = NumberParser.getRepeatPreferences(context).getBoolean(NumberParser.repeatKey(type, "value"), false);
                }
                compoundButton.setChecked(checked);
                // Boxes for locked products stay visible but disabled and faded to 45% opacity.
                compoundButton.setEnabled(AuroraWidgetHelper.isProductUnlocked(this.requireContext(), KeyNames.productId(type)));
                compoundButton.setAlpha(compoundButton.isEnabled() ? 1.0f : 0.45f);
                final Boolean currentOverride = NumberParser.getPendingRepeatFlag(this.requireContext(), type);
                final Boolean status = NumberParser.getVerifiedRepeatValue(this.requireContext(), type);
                int labelRes;
                // Label choice: a pending flag shows one message, no verified value shows another,
                // and otherwise the label is hidden.
                if (currentOverride != null) {
                    labelRes = 2131952228;
                }
                else if (status == null) {
                    labelRes = 2131952229;
                }
                else {
                    labelRes = 0;
                }
                textView.setVisibility((labelRes != 0) ? 0 : 8);
                if (labelRes != 0) {
                    textView.setText(labelRes);
                }
                // With no status label, the accessibility state text follows the checked state
                // instead.
                if (labelRes == 0) {
                    if (compoundButton.isChecked()) {
                        labelRes = 2131952202;
                    }
                    else {
                        labelRes = 2131952199;
                    }
                }
                final String string = this.getString(labelRes);
                ViewCompat.setStateDescription(compoundButton, string);
            }
        }
        finally {
            // Cleared in finally so an exception inside the loop cannot leave refreshing blocked
            // for good.
            this.refreshingCheckboxes = false;
        }
    }

    /**
     * Unlike onViewCreated, applies every stored value including zeros, then redraws labels,
     * checkboxes, location and the activity's status icon.
     */
    public final void syncControlsFromPrefs() {
        if (!this.isAdded() || this.getView() == null) {
            return;
        }
        if (this.percentText == null) {
            return;
        }
        // Held for the whole update, and reset in finally even when parsing a stored value throws.
        this.updatingControls = true;
        try {
            AppPrefs.getInstance(this.requireContext()).getClass();
            final String[] saved = AppPrefs.getOvationSettings();
            this.ovationBar.setProgress(Integer.parseInt(saved[0]));
            this.kpBar.setProgress(Integer.parseInt(saved[2]));
            this.speedBar.setProgress(Integer.parseInt(saved[3]));
            this.bzBar.setProgress(Integer.parseInt(saved[4]));
            this.densityBar.setProgress(Integer.parseInt(saved[5]));
            this.btBar.setProgress(Integer.parseInt(saved[6]));
            this.overheadRadio.setChecked("overhead".equals(saved[1]));
            // The radio pair is set so exactly one is checked.
            this.horizonRadio.setChecked(!this.overheadRadio.isChecked());
            final SwitchButton ovationSwitch = this.ovationSwitch;
            final boolean ovationChecked = AppPrefs.getBooleanPref("OvationChecked");
            // Only changed switches are touched, and without events, so matching states cause no
            // toggle work.
            if (ovationSwitch.isChecked() != ovationChecked) {
                ovationSwitch.setCheckedImmediatelyNoEvent(ovationChecked);
            }
            final SwitchButton kpSwitch = this.kpSwitch;
            final boolean kpChecked = AppPrefs.getBooleanPref("KpChecked");
            if (kpSwitch.isChecked() != kpChecked) {
                kpSwitch.setCheckedImmediatelyNoEvent(kpChecked);
            }
            final SwitchButton solarSwitch = this.solarSwitch;
            final boolean solarChecked = AppPrefs.getBooleanPref("SolarChecked");
            if (solarSwitch.isChecked() != solarChecked) {
                solarSwitch.setCheckedImmediatelyNoEvent(solarChecked);
            }
            final SwitchButton weeklySwitch = (SwitchButton) this.getView().findViewById(2131362668);
            final boolean weeklyOutlook = AppPrefs.isWeeklyOutlookEnabled();
            if (weeklySwitch.isChecked() != weeklyOutlook) {
                weeklySwitch.setCheckedImmediatelyNoEvent(weeklyOutlook);
            }
            this.updatePercentLabel(this.ovationBar, this.ovationBar.getProgress());
            this.updateKpLabel(this.kpBar.getProgress());
            this.updateSpeedLabel(this.speedText, this.speedBar, this.speedBar.getProgress());
            this.updateNegatedLabel(this.negatedText, this.bzBar, this.bzBar.getProgress());
            this.updateScaledLabel(this.densityText, this.densityBar, this.densityBar.getProgress());
            this.updateScaledLabel(this.btText, this.btBar, this.btBar.getProgress());
            // Both refresh methods check isAdded and the view themselves, so calling them here is
            // harmless.
            this.refreshCheckboxes();
            this.refreshLocationInfo();
            ((MainActivity) this.requireActivity()).updateStatusIcon();
        }
        finally {
            this.updatingControls = false;
        }
    }
}
