/*
 * Settings screen fragment. In onViewCreated it binds the layout's controls to listener objects
 * built with this fragment: alert city, alert time window, language, text scale, the alerts pause
 * switch, backgrounds, mirror and solar wind source, temperature unit, and the action rows. The
 * fragment's public methods, such as onTimePicked, showCityDialog, updateTimeLabels and
 * refreshCityNames, redraw parts of the screen from preferences. startRefresh runs AlertTask on a
 * static single-thread executor and gives each task a generation number; onDestroyView increments
 * that counter, so queued tasks no longer hold the current value. The preference listener is
 * registered only between onStart and onStop, and the child fragment back stack decides between
 * the empty panel and the container.
 */
package app.aurora;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import app.billing.LocationDeps;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.TimeZone;

public class SettingsFragment extends Fragment implements FailureListener {
    /**
     * Being static, one worker thread serves all instances and outlives fragment recreation, and
     * refresh tasks run one at a time in submission order.
     */
    public static final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * When true, updateBackgroundLabel shows the disabled label and disables all three background
     * chooser rows.
     */
    public boolean customBackground;
    /**
     * Incremented by every startRefresh and by onDestroyView; each AlertTask receives the value
     * current when it was built.
     */
    public int refreshGeneration;
    public AlertDialog dialog;
    public LocationDeps pendingTask;
    /**
     * lastUpdateTime and retryCount are both reset to zero in onDestroyView.
     */
    public long lastUpdateTime;
    public int retryCount;
    public TextView startText, endText;
    /**
     * Picks made while no schedule is saved wait here, in UTC minutes, until both ends exist; both
     * are cleared once a pair is used.
     */
    public Integer pendingStart, pendingEnd;
    /**
     * The same array backs the open city dialog's adapter, so refreshCityNames rewrites its
     * elements in place rather than replacing it.
     */
    public String[] cityNames;
    public BackPressCallback backCallback;
    /**
     * Raised while syncAlertsSwitch changes the switch from code.
     */
    public boolean suppressListener;
    public final HostHolder backStackListener = new HostHolder(this);
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is started; picked content goes to FragmentCallbacks.
     */
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new FragmentCallbacks(this));
    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 11);

    @Override
    public final void onResult(int state, String message) {
    }

    public static Intent buildStoreIntent(String packageName, boolean web) {
        Intent intent = new Intent(
                "android.intent.action.VIEW",
                android.net.Uri.parse(
                        web
                                ? TextUtil.concat("https://play.google.com/store/apps/details?id=", packageName)
                                : TextUtil.concat("market://details?id=", packageName)));
        if (!web) {
            intent.setPackage("com.android.vending");
        }
        return intent;
    }

    public final TimeChangeListener startReceiver = new TimeChangeListener(this, 0);
    public final TimeChangeListener endReceiver = new TimeChangeListener(this, 1);
    /**
     * Converts the picked local time to UTC minutes. With no saved schedule, it waits for both
     * ends: picking start alone only sets pendingStart and its label, and picking end next
     * completes the pair. With a saved schedule, the pick replaces one end and keeps the other
     * saved end.
     */
    public final void onTimePicked(int hour, int minute, String field) {
        AppPrefs.getInstance(requireContext());
        TimeRange4 existing = ScheduleUtils.loadSchedule(requireContext());
        int minutes = ScheduleUtils.localToUtcMinutes(hour, minute, TimeZone.getDefault());
        boolean isStart = "start".equals(field);
        int start, end;
        if (existing == null) {
            if (isStart) {
                pendingStart = minutes;
                startText.setText(ScheduleUtils.formatMinutes(minutes, TimeZone.getDefault()));
            } else {
                pendingEnd = minutes;
                endText.setText(ScheduleUtils.formatMinutes(minutes, TimeZone.getDefault()));
            }
            // Returning here keeps the half-filled pair for the next pick.
            if (pendingStart == null || pendingEnd == null) return;
            start = pendingStart;
            end = pendingEnd;
        } else {
            start = isStart ? minutes : existing.start;
            end = isStart ? existing.end : minutes;
        }
        // Cleared before saving or prompting, so the next pick starts fresh in every branch.
        pendingEnd = null;
        pendingStart = null;
        TimeRange4 prompt = TimeRange4.fromValues(start, end);
        // A null range, or one isShort rejects, is saved directly. A short window goes to
        // ShortNotificationDialog instead, and when show returns false the labels are redrawn from
        // what is stored.
        if (prompt == null || !prompt.isShort()) {
            ScheduleUtils.saveSchedule(requireContext(), start, end);
        } else {
            if (!ShortNotificationDialog.show(getChildFragmentManager(), start, end)) {
                updateTimeLabels();
            }
        }
    }

    /**
     * Below a font scale of 1.35 nothing changes. At or above it, the named rows and sections turn
     * vertical, their children go full width with no weight, and icons are hidden. Radio groups
     * also stack vertically. Every ViewGroup's children are then visited recursively, so nested
     * matches are reached.
     */
    public final void adjustLayoutForLargeFont(android.view.View v) {
        float scale = getResources().getConfiguration().fontScale;
        if (scale < 1.35f) {
            return;
        }
        if (v.getId() == R.id.settings_background ||
            v.getId() == R.id.settings_ratings ||
            v.getId() == R.id.settings_share) {
            // Assumes these ids are LinearLayouts whose children carry LinearLayout.LayoutParams;
            // any other type throws ClassCastException.
            android.widget.LinearLayout ll = (android.widget.LinearLayout) v;
            ll.setOrientation(android.widget.LinearLayout.VERTICAL);
            for (int i = 0; i < ll.getChildCount(); i++) {
                android.view.View child = ll.getChildAt(i);
                android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
                // -1 is MATCH_PARENT, and weight 0 keeps the old horizontal weight sharing from
                // sizing the child.
                lp.width = -1;
                lp.weight = 0f;
                child.setLayoutParams(lp);
                if (child instanceof ImageView) {
                    child.setVisibility(android.view.View.GONE);
                }

                if (child.getId() == R.id.settings_upgrade_action) {
                    // The upgrade action is pinned to 48dp at the start edge instead of spanning
                    // the row.
                    lp.width = AppUtils.dpToPx(requireContext(), 48);
                    lp.gravity = android.view.Gravity.START;
                    child.setLayoutParams(lp);
                }
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    // Removing the width cap lets the label use the whole row.
                    tv.setMaxWidth(Integer.MAX_VALUE);
                    tv.setGravity(android.view.Gravity.START);
                }

            }
        }

        if (v.getId() == R.id.settings_background_section ||
            v.getId() == R.id.settings_font_section ||
            v.getId() == R.id.settings_temperature_unit) {
            android.widget.LinearLayout ll = (android.widget.LinearLayout) v;
            ll.setOrientation(android.widget.LinearLayout.VERTICAL);
            for (int i = 0; i < ll.getChildCount(); i++) {
                android.view.View child = ll.getChildAt(i);
                android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
                lp.width = -1;
                lp.weight = 0f;
                child.setLayoutParams(lp);
                if (child instanceof ImageView) {
                    child.setVisibility(android.view.View.GONE);
                }
            }
        }

        if (v instanceof android.widget.RadioGroup) {
            android.widget.RadioGroup rg = (android.widget.RadioGroup) v;
            rg.setOrientation(android.widget.RadioGroup.VERTICAL);
            for (int i = 0; i < rg.getChildCount(); i++) {
                android.view.View child = rg.getChildAt(i);
                // RadioGroup's child params extend LinearLayout.LayoutParams, so the cast holds;
                // -2 is WRAP_CONTENT.
                android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
                lp.width = -1;
                lp.height = -2;
                lp.weight = 0f;
                child.setLayoutParams(lp);
            }
        }

        // This runs after the checks above, so a matched row's own children are visited too.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                adjustLayoutForLargeFont(vg.getChildAt(i));
            }
        }
    }

    /**
     * Builds a single-choice dialog over all stored locations, with the saved selection checked.
     * Each name is resolved now and a lookup is requested for each location. cityNames keeps the
     * array so refreshCityNames can rewrite the labels while the dialog is open.
     */
    public final void showCityDialog() {
        AppPrefs prefs = AppPrefs.getInstance(requireContext());
        String[][] locations = AppPrefs.getLocations();
        String[] names = new String[locations.length];
        cityNames = names;
        for (int i = 0; i < locations.length; i++) {
            WidgetLocation loc = CountryLookup.locationAt(requireContext(), i);
            names[i] = CountryLookup.displayName(requireContext(), loc);
            CountryLookup.requestLookup(requireContext(), loc);
        }
        ChoiceAdapter adapter = new ChoiceAdapter(requireContext(), names, prefs);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.city_dialog_title);
        int checked = AppPrefs.getSelectedLocation();
        DialogClickListener clickListener = new DialogClickListener(this, prefs);
        builder.setSingleChoiceItems(adapter, checked, clickListener);
        DialogClickListener doneListener = new DialogClickListener(this);
        builder.setPositiveButton(R.string.city_dialog_done, doneListener);
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        // Kept so onDestroyView can dismiss it and refreshCityNames can reach its list.
        this.dialog = builder.create();
        this.dialog.show();
    }

    public final void bindClick(int id, int actionId) {
        // getView must be non-null, so call this only after the view exists; the listener carries
        // actionId and the number 6.
        getView().findViewById(id).setOnClickListener(new app.actions.ClickActionListener(actionId, 6, this));
    }
    public final void updateEmptyState() {
        if (getView() == null) return;
        FragmentManager fm = getChildFragmentManager();
        // Back stack entries of the child pages.
        int dialogCount = fm.getBackStackEntryCount();
        // Any child entry hides the empty panel and shows the container, and backCallback is
        // enabled only while entries exist.
        boolean hasDialogs = dialogCount > 0;
        getView().findViewById(R.id.settings_empty)
                .setVisibility(hasDialogs ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.settings_container)
                .setVisibility(hasDialogs ? View.VISIBLE : View.GONE);
        if (this.backCallback != null) this.backCallback.setEnabled(hasDialogs);
    }

    public final void syncAlertsSwitch() {
        if (getView() == null) return;
        // The no-event setter already skips the change listener; the flag also covers listeners
        // that check suppressListener.
        suppressListener = true;
        SwitchButton sw = getView().findViewById(R.id.settings_alerts);
        AppPrefs.getInstance(requireContext());
        sw.setCheckedImmediatelyNoEvent(
                AppPrefs.getPrefs().getBoolean("alerts_paused", false));
        suppressListener = false;
    }

    public final void updateTimeLabels() {
        // Returns early after the view is gone or before onViewCreated assigns startText and
        // endText.
        if (!isAdded() || getView() == null || startText == null || endText == null) return;
        AppPrefs.getInstance(requireContext());
        AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0);
        TimeRange4 startSchedule = ScheduleUtils.loadSchedule(AppPrefs.appContext);
        // With no saved schedule, both labels show an em dash.
        startText.setText(startSchedule == null ? "\u2014"
                : ScheduleUtils.formatMinutes(startSchedule.start, TimeZone.getDefault()));
        AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0);
        TimeRange4 endSchedule = ScheduleUtils.loadSchedule(AppPrefs.appContext);
        endText.setText(endSchedule != null
                ? ScheduleUtils.formatMinutes(endSchedule.end, TimeZone.getDefault()) : "\u2014");
        TextView warning = getView().findViewById(R.id.settings_connection_warning);
        Context context = requireContext();
        TimeRange4 schedule = ScheduleUtils.loadSchedule(context);
        String msg;
        if (schedule == null) {
            msg = context.getString(R.string.settings_alert_time_not_set);
        } else if (schedule.start != schedule.end) {
            msg = null;
        } else {
            // Start and end are the same time.
            msg = context.getString(R.string.settings_alert_time_empty);
        }
        warning.setVisibility(msg == null ? View.GONE : View.VISIBLE);
        if (msg != null) warning.setText(msg);
        TextView summary = getView().findViewById(R.id.settings_connection_summary);
        summary.setText(ScheduleUtils.getScheduleSummary(requireContext()));
        ShortNotificationDialog.bindPromoView(getView().findViewById(R.id.settings_upgrade_action),
                ScheduleUtils.loadSchedule(requireContext()), getChildFragmentManager());
    }

    public final void startRefresh() {
        if (!isAdded() || getView() == null) return;
        // Each call increments the counter and gives the new value to the task. The task gets the
        // application context rather than the Activity, plus a copy of the current Configuration.
        int generation = ++refreshGeneration;
        android.content.Context appContext = requireContext().getApplicationContext();
        android.content.res.Configuration configuration = new android.content.res.Configuration(getResources().getConfiguration());
        AlertTask task = new AlertTask(this, appContext, configuration, generation);
        executor.execute(task);
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Incrementing here makes the numbers held by queued AlertTasks differ from the current
        // one.
        refreshGeneration++;
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        backCallback = null;
        lastUpdateTime = 0;
        retryCount = 0;
        // The pending task, dialog and cityNames are released so nothing tied to the destroyed
        // view stays referenced.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        cityNames = null;
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Each time the screen resumes, city names, the background refresh and the empty state are
        // brought up to date.
        refreshCityNames();
        startRefresh();
        updateEmptyState();
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppPrefs.getInstance(requireContext());
        // Registered here and unregistered in onStop, so changes are tracked only while the
        // fragment is started; the two calls must stay paired.
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        LocationNames.updateLocationName(requireContext());
    }

    @Override
    public final void onStop() {
        AppPrefs.getInstance(requireContext());
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to the view lifecycle, so the short-notification result listener goes away with
        // the view.
        getChildFragmentManager().setFragmentResultListener(
                "short-notification-window-result",
                getViewLifecycleOwner(),
                new FragmentCallbacks(this));
        ((MainActivity) requireActivity()).setToolbarTitle(getString(R.string.title_settings));
        // The action bar's settings button is hidden while settings show.
        MainActivity host = (MainActivity) requireActivity();
        // optionsMenu is null until the activity's menu exists, so the item is hidden only when it
        // is present.
        if (host.optionsMenu != null) host.optionsMenu.findItem(R.id.menu_settings).setVisible(false);
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
        backCallback = new BackPressCallback(this);
        // Because the callback is bound to the view lifecycle owner, it is removed when the view
        // is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);

        view.findViewById(R.id.settings_alert_city_change).setOnClickListener(
                new SettingsClickListener(this, 0));
        bindClick(R.id.settings_background, R.id.settings_background_action_text);
        bindClick(R.id.settings_font, R.id.settings_font_action_text);
        bindClick(R.id.settings_ratings, R.id.settings_ratings_action_text);
        bindClick(R.id.settings_share, R.id.settings_share_action_text);
        adjustLayoutForLargeFont(view);
        RadioGroup fontScaleGroup = view.findViewById(R.id.settings_font_scale_container);
        String currentLang = ScheduleUtils.getAppLanguage(requireContext());
        // langCodes and radioIds are parallel arrays, where index i in one matches index i in the
        // other; an unknown language leaves index 0, system.
        String[] langCodes = {"system", "en", "ru", "de", "nb", "sv", "fi", "da", "fr"};
        int[] radioIds = {
            R.id.settings_font_size_system, R.id.settings_font_scale_en,
            R.id.settings_font_scale_ru, R.id.settings_font_scale_de,
            R.id.settings_font_scale_no, R.id.settings_font_scale_sv,
            R.id.settings_font_scale_fi, R.id.settings_font_scale_da,
            R.id.settings_font_scale_fr
        };
        int checkedIndex = 0;
        for (int i = 0; i < langCodes.length; i++) {
            if (langCodes[i].equals(currentLang)) checkedIndex = i;
        }
        fontScaleGroup.check(radioIds[checkedIndex]);
        ((TextView) view.findViewById(R.id.settings_language_value))
                .setText(((RadioButton) view.findViewById(radioIds[checkedIndex])).getText());
        // Switching off save-from-parent stops view state restoration from overwriting the choice
        // just set from preferences; the seek bar and alerts switch get the same treatment below.
        fontScaleGroup.setSaveFromParentEnabled(false);
        for (int id : radioIds) {
            view.findViewById(id).setSaveFromParentEnabled(false);
        }
        fontScaleGroup.setOnCheckedChangeListener(new LanguageChangeListener(this, radioIds, langCodes));
        SeekBar textSeekBar = view.findViewById(R.id.text_scale_seekbar);
        TextView sizeText = view.findViewById(R.id.text_scale_percent);
        int pct = NumberParser.getTextPercent(requireContext());
        textSeekBar.setSaveFromParentEnabled(false);
        // The seek bar moves in 10 percent steps above 100, so 130 percent becomes progress 3 and
        // 135 also becomes 3.
        textSeekBar.setProgress((pct - 100) / 10);
        sizeText.setText(getString(R.string.text_scale_percent, pct));
        textSeekBar.setOnSeekBarChangeListener(new SeekBarListener(1, this, sizeText));
        RadioGroup satelliteRadioGroup = view.findViewById(R.id.settings_satellite_container);
        AppPrefs appPrefs = AppPrefs.getInstance(requireContext());
        // The switch is synced before its change listener is attached below.
        syncAlertsSwitch();
        SwitchButton alertsSwitch = view.findViewById(R.id.settings_alerts);
        alertsSwitch.setSaveEnabled(false);
        alertsSwitch.setOnCheckedChangeListener(new SettingsToggleListener(this, 1));
        view.findViewById(R.id.settings_hide_actions_onboarding).setOnClickListener(
                new SettingsClickListener(this, 1));
        startRefresh();
        updateBackgroundLabel();
        view.findViewById(R.id.settings_background_change).setOnClickListener(
                new SettingsClickListener(this, 2));
        view.findViewById(R.id.settings_background_change_image).setOnClickListener(
                new SettingsClickListener(this, 3));
        view.findViewById(R.id.settings_background_change_color).setOnClickListener(
                new SettingsClickListener(this, 4));
        RadioGroup mirrorGroup = view.findViewById(R.id.settings_prefer_mirror_checkbox);
        mirrorGroup.check(AppPrefs.getPrefs().getBoolean("prefer_mirror_sources", false)
                ? R.id.settings_prefer_mirror_yes : R.id.settings_prefer_mirror_no);
        mirrorGroup.setOnCheckedChangeListener(new MirrorToggleListener());
        ConfigLoader configLoader = ConfigLoader.INSTANCE;
        // Observed before load starts, so FragmentCallbacks receives what load publishes.
        configLoader.liveData.observe(getViewLifecycleOwner(), new FragmentCallbacks(this));
        view.findViewById(R.id.settings_privacy_consent_change).setOnClickListener(
                new SettingsClickListener(this, 6));
        configLoader.load();
        refreshCityNames();
        view.findViewById(R.id.settings_alert_city_change_value).setOnClickListener(new SettingsClickListener(this, 7));
        view.findViewById(R.id.settings_alert_location_status).setOnClickListener(new SettingsClickListener(this, 8));
        view.findViewById(R.id.settings_clear_location).setOnClickListener(new SettingsClickListener(this, 9));
        view.findViewById(R.id.settings_wipe_all).setOnClickListener(new SettingsClickListener(this, 10));
        view.findViewById(R.id.settings_backup_wizard_wipe).setOnClickListener(new SettingsClickListener(this, 11));
        view.findViewById(R.id.settings_about).setOnClickListener(new SettingsClickListener(this, 12));
        // Any stored source other than exactly ACE selects DSCOVR.
        satelliteRadioGroup.check(
                "ACE".equals(AppPrefs.getSolarWindSource())
                        ? R.id.settings_satellite_ace : R.id.settings_satellite_dscovr);
        satelliteRadioGroup.setOnCheckedChangeListener(new RadioCheckListener(appPrefs, 1));
        // Assigned only here, after startRefresh; until then updateTimeLabels returns early.
        startText = view.findViewById(R.id.settings_alert_time_start_text);
        endText = view.findViewById(R.id.settings_alert_time_end_text);
        updateTimeLabels();
        startText.setOnClickListener(new TimePickerListener(this, 0));
        endText.setOnClickListener(new TimePickerListener(this, 1));
        RadioGroup tempRadioGroup = view.findViewById(R.id.settings_temperature_unit_container);
        RadioButton celsiusButton = view.findViewById(R.id.radioButton_celsium);
        RadioButton fahrenheitButton = view.findViewById(R.id.radioButton_fahrenheit);
        AppPrefs.getInstance(getActivity());
        // tempCelsium defaults to "1", so Celsius is checked unless a different string is stored.
        boolean isCelsius = AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0)
                .getString("tempCelsium", "1").equals("1");
        if (isCelsius) {
            celsiusButton.setChecked(true);
            fahrenheitButton.setChecked(false);
        } else {
            celsiusButton.setChecked(false);
            fahrenheitButton.setChecked(true);
        }
        tempRadioGroup.setOnCheckedChangeListener(
                new TemperatureUnitListener(this, celsiusButton));
    }
    /**
     * customBackground overrides the stored type. For a color background, the low 24 bits are
     * shown as uppercase hex: 0xFF336699 shows #336699.
     */
    public final void updateBackgroundLabel() {
        if (getView() == null) return;
        String backgroundType = AppBackground.prefs(requireContext()).getString("app_background", "default");
        TextView statusText = getView().findViewById(R.id.settings_background_status_text);
        String statusLabel;
        if (customBackground) {
            statusLabel = getString(R.string.settings_background_disabled);
        } else if ("image".equals(backgroundType)) {
            statusLabel = getString(R.string.settings_image_set);
        } else if ("color".equals(backgroundType)) {
            statusLabel = getString(R.string.settings_color_set,
                    String.format(java.util.Locale.ROOT, "#%06X",
                            AppBackground.backgroundColor(requireContext()) & 0xFFFFFF));
        } else {
            statusLabel = getString(R.string.settings_default_set);
        }
        statusText.setText(statusLabel);
        int[] chooserIds = {R.id.settings_background_change,
                R.id.settings_background_change_image, R.id.settings_background_change_color};
        for (int id : chooserIds) {
            View view = getView().findViewById(id);
            view.setEnabled(!customBackground);
        }
    }
    /**
     * While active, the button is disabled and relabelled and the progress view shows; false
     * restores the button.
     */
    public final void setClearButtonState(boolean active) {
        if (getView() == null) return;
        TextView button = getView().findViewById(R.id.settings_wipe_all);
        button.setEnabled(!active);
        button.setText(active ? R.string.settings_clear_location : R.string.settings_location_clear);
        getView().findViewById(R.id.settings_wipe_all_progress).setVisibility(
                active ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows column 2 of the selected location, which must be a valid index into locations. While
     * the city dialog is open and the location count matches the array it was built with, names
     * are rewritten in place and the adapter notified. A changed count leaves the list as it is.
     */
    public final void refreshCityNames() {
        if (getView() == null) return;
        AppPrefs.getInstance(requireContext());
        String[][] locations = AppPrefs.getLocations();
        int selected = AppPrefs.getSelectedLocation();
        ((TextView) getView().findViewById(R.id.settings_alert_city_change_value))
                .setText(locations[selected][2]);
        if (dialog != null && dialog.isShowing() && cityNames != null && cityNames.length == locations.length) {
            for (int i = 0; i < locations.length; i++) {
                cityNames[i] = CountryLookup.displayName(requireContext(), CountryLookup.locationAt(requireContext(), i));
            }
            android.widget.ListAdapter listAdapter = dialog.getListView().getAdapter();
            if (listAdapter instanceof BaseAdapter) {
                ((BaseAdapter) listAdapter).notifyDataSetChanged();
            }
        }
    }
}
