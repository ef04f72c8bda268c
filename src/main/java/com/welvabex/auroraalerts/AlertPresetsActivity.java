/*
 * Lets the user pick one of the alert presets and previews, for every threshold setting, its
 * current value beside the value the chosen preset would give. The shared state lives in a
 * SettingsViewModel: settings holds the saved location and thresholds, location holds the selected
 * preset, ready is the unsaved-change flag, and syncing locks the controls. onCreate fills that
 * state once per ViewModel, from the saved bundle or the stored selection, and builds one card per
 * preset. refreshUi then rebuilds the parts that change, from a fresh ReviewState, on each resume.
 * Leaving goes through onExitRequested, which asks for confirmation only when ready is set.
 */
package com.welvabex.auroraalerts;

import app.aurora.SettingsSync;
import app.aurora.AlertPreset;
import app.aurora.AlertPresetClickListener;
import app.aurora.AuroraWidgetHelper;
import app.aurora.AppPrefs;
import app.aurora.BackPressCallback;
import app.aurora.ClickRouter;
import app.aurora.SettingsUtils;
import app.aurora.NumberParser;
import app.aurora.PresetDialogFragment;
import app.aurora.PresetsListener;
import app.aurora.PrefChangeListener;
import app.aurora.RadioAccessibilityDelegate;
import app.aurora.SavedLocation;
import app.aurora.SettingKey;
import app.aurora.SettingsViewModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.FragmentManager;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

import app.rating.ReviewState;

public class AlertPresetsActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Registered in onStart and removed in onStop, so it hears preference changes only while the
     * screen is visible; the same instance is needed for the removal to match.
     */
    public final PrefChangeListener prefsListener = new PrefChangeListener(this, 0);
    /**
     * One card per preset, filled in onCreate and restyled by refreshUi on every pass.
     */
    public final EnumMap<AlertPreset, View> presetViews = new EnumMap<>(AlertPreset.class);

    public SettingsViewModel state;

    /**
     * Any preset other than STRONG or HUNTER falls through to the balanced name string.
     */
    public static int presetStyle(AlertPreset preset) {
        return preset == AlertPreset.STRONG ? R.string.aurora_preset_mode_strong : preset == AlertPreset.HUNTER ? R.string.aurora_preset_mode_hunter : R.string.aurora_preset_mode_balanced;
    }

    /**
     * start is taken before appending, so only the new text is coloured and earlier spans are
     * untouched; EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge from taking this
     * colour.
     */
    public static void appendColored(SpannableStringBuilder text, String value, int color) {
        int start = text.length();
        text.append(value);
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte: alpha 0.4 becomes round(102.0) = 102, and
     * 0.14 becomes round(35.7) = 36.
     */
    public static int withAlpha(int color, float alpha) {
        int alphaValue = Math.round(255.0F * alpha);
        return (color & 0xFFFFFF) | (alphaValue << 24);
    }

    /**
     * Turns a threshold into a fully saturated colour from a per-key linear fraction of the hue
     * circle, chosen by ordinal. For ordinal 0 a value of 70 gives (100 - 100) / 270 = 0, which is
     * hue 0; for ordinal 2 a value of 0 gives 699 / 2097 = 1/3, which is hue 120.
     */
    public static int categoryColor(SettingKey key, int value, boolean enabled) {
        // fraction may be negative or above 1, and the hue step folds it into 0..360: ordinal 0
        // with value 100 gives -0.111, then -40, then 320.
        double fraction;
        switch (key.ordinal()) {
            case 0:
                fraction = (100.0 - (value + 30)) / 270.0;
                break;
            case 1:
                // Ordinal 1 uses fixed steps instead of a line: 2 or 3 give 0.3 (hue 108), 4 gives
                // 0.15 (hue 54), and anything else gives 0.
                fraction = value == 2 || value == 3 ? 0.3 : value == 4 ? 0.15 : 0.0;
                break;
            case 2:
                fraction = (699.0 - value) / 2097.0;
                break;
            case 3:
                fraction = (30.0 - value) / 180.0;
                break;
            case 4:
                fraction = (30.0 - value) / 90.0;
                break;
            default:
                fraction = (30.0 - value) / 120.0;
                break;
        }
        // Maps the threshold onto a hue; disabled sources are drawn translucent.
        float hue = (float) ((fraction * 360.0 % 360.0 + 360.0) % 360.0);
        return withAlpha(Color.HSVToColor(new float[]{hue, 1.0F, 1.0F}), enabled ? 1.0F : 0.4F);
    }

    @Override
    public final void attachBaseContext(Context base) {
        // It is attached before onCreate, so every resource lookup of this activity, including the
        // strings below, goes through the context that NumberParser.localizedContext returns.
        super.attachBaseContext(NumberParser.localizedContext(base));
    }

    /**
     * Rounds to whole pixels: at density 2.75, 16 dp gives 44 px and 0.5 dp gives round(1.375) =
     * 1.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Values that switch a key off read as the "never" text: SPEED at or below 300, or BZ, DENSITY
     * or BT at exactly 0.
     */
    public final String formatThreshold(SettingKey key, int value) {
        if ((key == SettingKey.SPEED && value <= 300)
                || ((key == SettingKey.BZ || key == SettingKey.DENSITY || key == SettingKey.BT) && value == 0)) {
            return getString(R.string.aurora_preset_never);
        }
        // The array is indexed by ordinal, so its order must follow SettingKey's declaration order
        // with one entry per key; the value fills the format's argument.
        int format = new int[]{R.string.aurora_preset_less_than_hpa,
                R.string.aurora_preset_greater_than_million,
                R.string.aurora_preset_less_than_mt,
                R.string.aurora_preset_greater_than_percent,
                R.string.aurora_preset_less_than_percent,
                R.string.aurora_preset_less_than_dB}[key.ordinal()];
        return getString(format, value);
    }

    /**
     * Text size is in sp, and 2 dp of extra line spacing is added at multiplier 1.
     */
    public final TextView createLabel(int textSizeSp, int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(textSizeSp);
        view.setTextColor(color);
        view.setLineSpacing(dpToPx(2), 1);
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_presets);

        View rootView = findViewById(R.id.alert_presets_root);
        // The content is padded clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });

        // The ViewModel outlives configuration changes, so settings that are already set mean the
        // state is intact and the whole restore block is skipped.
        state = new ViewModelProvider(this).get(SettingsViewModel.class);
        if (state.settings == null) {
            if (savedInstanceState != null) {
                // The bundle's copy of the settings wins; any parse failure is swallowed and falls
                // through to loadSettings.
                try {
                    state.settings = SavedLocation.fromJson(savedInstanceState.getString("context"));
                } catch (Exception ignored) {
                }
            }
            if (state.settings == null) {
                state.settings = SettingsUtils.loadSettings(this);
            }
            AlertPreset loaded = null;
            if (savedInstanceState != null) {
                // The saved preset key is matched against each preset's key; an unknown or missing
                // key leaves loaded null, which becomes BALANCED further down.
                String value = savedInstanceState.getString("preset");
                for (AlertPreset preset : AlertPreset.values()) {
                    if (preset.key.equals(value)) {
                        loaded = preset;
                        break;
                    }
                }
            } else {
                // On a fresh start the stored selection is read as JSON; missing or malformed JSON
                // throws into the catch below, keeping BALANCED.
                String selection = AppPrefs.getInstance(this).getPrefs().getString("alert_preset_selection", "");
                SavedLocation settings = state.settings;
                loaded = AlertPreset.BALANCED;
                // The stored preset only counts while its location and values still match the current settings.
                try {
                    JSONObject object = new JSONObject(selection);
                    String key = object.getString("preset");
                    AlertPreset saved = null;
                    for (AlertPreset preset : AlertPreset.values()) {
                        if (preset.key.equals(key)) {
                            saved = preset;
                            break;
                        }
                    }
                    EnumMap values = AuroraWidgetHelper.parseEnumMap(object.getJSONObject("values"));
                    // Besides a known preset and non-empty values, the current location must be
                    // valid and both saved coordinates must be valid and within 0.01 degrees:
                    // saved 64.15 against current 64.158 passes, while 64.17 does not.
                    if (saved != null && settings.locationValid && !values.isEmpty()
                            && AuroraWidgetHelper.isValidCoordinate(object.getDouble("latitude"), object.getDouble("longitude"))
                            && !(Math.abs(object.getDouble("latitude") - settings.latitude) > 0.01)
                            && !(Math.abs(object.getDouble("longitude") - settings.longitude) > 0.01)) {
                        boolean matches = true;
                        // Every saved value must equal the current one; a key absent from the
                        // current settings yields null, equals fails and the saved preset is
                        // dropped.
                        for (Object item : values.entrySet()) {
                            Map.Entry entry = (Map.Entry) item;
                            if (!((Integer) entry.getValue()).equals(settings.values.get(entry.getKey()))) {
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            loaded = saved;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            state.location = loaded;
            if (state.location == null) {
                state.location = AlertPreset.BALANCED;
            }
            // The unsaved-change flag comes back only from the bundle, so a fresh start begins
            // clean and an immediate exit needs no confirmation.
            state.ready = savedInstanceState != null && savedInstanceState.getBoolean("dirty");
        }

        // The three buttons share one listener class, told apart by the int code.
        findViewById(R.id.alert_presets_exit).setOnClickListener(new AlertPresetClickListener(this, 0));
        findViewById(R.id.action_default).setOnClickListener(new AlertPresetClickListener(this, 1));
        findViewById(R.id.action_submit).setOnClickListener(new AlertPresetClickListener(this, 2));

        GradientDrawable backgroundG = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF4570B1, 0xFF6F4AFF});
        backgroundG.setCornerRadius(dpToPx(28));
        AppCompatButton backButton = (AppCompatButton) findViewById(R.id.action_submit);
        // Clearing the tint list stops the AppCompat button tint from recolouring the gradient set
        // as the background.
        ViewCompat.setBackgroundTintList(backButton, null);
        backButton.setBackground(backgroundG);
        backButton.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        BackPressCallback callbacklisteners = new BackPressCallback(this, 0);
        
        // The callback is tied to this activity's lifecycle and is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, callbacklisteners);
        // Results posted under "preset-exit" are delivered to PresetsListener only while this
        // activity is at least started.
        getSupportFragmentManager().setFragmentResultListener("preset-exit",
                this, new PresetsListener(this));

        LinearLayout layout = (LinearLayout) findViewById(R.id.alert_presets);
        // Card ids are picked by preset ordinal, so each card keeps the same id on every creation.
        int[] indexids = {R.id.alert_presets_balanced, R.id.alert_presets_strong, R.id.alert_presets_hunter};

        for (AlertPreset alertPreset : AlertPreset.values()) {
            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setId(indexids[alertPreset.ordinal()]);
            linearLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

            TextView text1 = createLabel(20, Color.rgb(237, 244, 248), getString(presetStyle(alertPreset)));
            text1.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(text1, new LinearLayout.LayoutParams(-1, -2));

            TextView text2 = createLabel(16, Color.rgb(205, 217, 226), getString(alertPreset == AlertPreset.STRONG ? R.string.aurora_preset_strong_description
                    : alertPreset == AlertPreset.HUNTER ? R.string.aurora_preset_hunter_description
                    : R.string.aurora_preset_description));
            
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            
            layoutParams.topMargin = dpToPx(8);
            
            linearLayout.addView(text2, layoutParams);
            
            // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO: both texts are hidden from screen readers, so
            // the focusable card is read once through its combined content description.
            text1.setImportantForAccessibility(2);
            text2.setImportantForAccessibility(2);
            
            linearLayout.setContentDescription(getString(presetStyle(alertPreset)) + ". "
                    + getString(alertPreset == AlertPreset.STRONG ? R.string.aurora_preset_strong_description
                    : alertPreset == AlertPreset.HUNTER ? R.string.aurora_preset_hunter_description
                    : R.string.aurora_preset_description));
            
            linearLayout.setFocusable(true);
            // The listener and the delegate both get the preset, so a click or an accessibility
            // action on a card refers to that preset.
            linearLayout.setOnClickListener(new ClickRouter(this, alertPreset, 0));
            linearLayout.setAccessibilityDelegate(new RadioAccessibilityDelegate(this, alertPreset, 0));

            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(-1, -2);
            
            layoutparams.bottomMargin = dpToPx(16);
            layout.addView(linearLayout, layoutparams);
            presetViews.put(alertPreset, linearLayout);
        }

        // PresetsListener receives changes of counter only while this activity is at least
        // started.
        state.counter.observe(this, new PresetsListener(this));

    }

    @Override
    public final void onStart() {
        super.onStart();
        AppPrefs.getInstance(this).getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public final void onStop() {
        AppPrefs.getInstance(this).getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Each resume redraws, so settings or preference changes made while the screen was hidden
        // show up.
        if (state != null) {
            refreshUi();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        try {
            // If the settings fail to serialise, "context" is left out and onCreate falls back to
            // loadSettings; the three keys are the ones onCreate reads back.
            outState.putString("context", state.settings.toJson().toString());
        } catch (Exception ignored) {
        }
        outState.putString("preset", state.location.key);
        outState.putBoolean("dirty", state.ready);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every call builds a new ReviewState for the current time from the settings and the selected
     * preset, and redraws from it; the threshold list is cleared first, so repeated calls do not
     * pile up rows.
     */
    public final void refreshUi() {
        ReviewState reviewDataAccessor = new ReviewState(state.settings,
                state.location, System.currentTimeMillis());

        SavedLocation context = state.settings;
        
        // store is shown as a latitude; when it is null the text reads unknown, the status becomes
        // the no-latitude message and every threshold row is treated as disabled.
        Double nativeValue = (Double) reviewDataAccessor.store;
        
        ((TextView) findViewById(R.id.alert_presets_location_name)).setText(
                context.locationValid ? context.name : getString(R.string.aurora_preset_location_unconfigured));
        
        TextView arTextView = findViewById(R.id.alert_presets_location_coords);
        arTextView.setText(getString(R.string.aurora_preset_location_coordinates,
                context.latitude, context.longitude));
        arTextView.setVisibility(context.locationValid ? View.VISIBLE : View.GONE);
        
        TextView latitudetextview = findViewById(R.id.alert_presets_latitude);
        // Shown as a magnitude with a hemisphere letter: -65.2 appears as 65.2 with S, and 0
        // counts as N.
        latitudetextview.setText(nativeValue == null ? getString(R.string.aurora_value_unknown)
                : getString(R.string.aurora_preset_latitude, Math.abs(nativeValue), nativeValue >= 0 ? "N" : "S"));
        
        ((TextView) findViewById(R.id.alert_presets_status)).setText(!context.locationValid
                ? R.string.aurora_preset_status_no_location
                : nativeValue == null ? R.string.aurora_preset_status_no_latitude
                : R.string.aurora_preset_status_ready);

        // The selected card gets a 0.14 fill alpha and a full-colour 2 dp stroke; the others get
        // 0.06 and a 0.45-alpha 0.5 dp stroke.
        for (AlertPreset preset : AlertPreset.values()) {
            View view = presetViews.get(preset);
            boolean selected = preset == state.location;
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dpToPx(18));
            bg.setColor(withAlpha(preset.color, selected ? 0.14F : 0.06F));
            // At density 0.75, 0.5 dp rounds to 0 px, and the max raises the stroke to 1 px.
            int strokeWidth = Math.max(1, dpToPx(selected ? 2.0F : 0.5F));
            bg.setStroke(strokeWidth, withAlpha(preset.color, selected ? 1.0F : 0.45F));
            view.setBackground(bg);
            view.setSelected(selected);
            // Cards cannot be picked while a sync runs.
            view.setEnabled(!state.syncing);
        }

        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.alert_presets_thresholds);
        linearLayout2.removeAllViews();
        // Labels are picked by SettingKey ordinal, one per key, in declaration order.
        int[] labelResources = {R.string.aurora_thickness, R.string.aurora_boost, R.string.aurora_forecast_kp_scale, 
                R.string.aurora_recency, 2131951767, R.string.aurora_preset_score};
        
        // Rows stack the label above the value when the screen is narrower than 360 dp or the font
        // scale is above 1.2; a 411 dp screen at scale 1.3 still stacks.
        boolean label_vertical = 
            	!(getResources().getConfiguration().screenWidthDp >= 360 
            	&& !(getResources().getConfiguration().fontScale > 1.2F));
        
        for (SettingKey key : SettingKey.values()) {
       
            // A row counts as enabled only if its source is in both enabledSet and allowedSet and
            // the latitude is known; otherwise categoryColor draws it at 0.4 alpha.
            boolean isEnabled = state.settings.enabledSet.contains(key.source)
                    && state.settings.allowedSet.contains(key.source) && nativeValue != null;
            
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(label_vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            TextView labelView = createLabel(16, -2168851, getString(labelResources[key.ordinal()]));
            TextView valueView = createLabel(16, -3286558, "");
            valueView.setGravity(label_vertical ? Gravity.START : Gravity.END);

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // The row reads current value, arrow, then the value under the selected preset, each
            // coloured by categoryColor; a missing preset value shows unknown in the arrow's
            // colour.
            appendColored(builder, formatThreshold(key, (Integer) state.settings.values.get(key)),
                    categoryColor(key, (Integer) state.settings.values.get(key), isEnabled));
            
            appendColored(builder, " → ", -7758422);
            
            Integer derivedValue = (Integer) ((Map) reviewDataAccessor.settingsStore).get(key);
            
            appendColored(builder, derivedValue == null ? getString(R.string.aurora_value_unknown)
                    : formatThreshold(key, derivedValue),
                derivedValue == null ? -7758422 : categoryColor(key, derivedValue, isEnabled));

            valueView.setText(builder);

            // Side by side, zero widths with weights 1 and 1.7 give the value 1.7 / 2.7, about
            // 63%, of the row; stacked rows take the full width with no weight.
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    label_vertical ? -1 : 0,
                    -2, label_vertical ? 0.0F : 1.0F);

            rowLayout.addView(labelView, labelParams);
            
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(label_vertical ? -1 : 0, -2, label_vertical ? 0.0F : 1.7F);
            
            rowLayout.addView(valueView, layoutParams2);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams3.bottomMargin = dpToPx(10);
            linearLayout2.addView(rowLayout, layoutParams3);

            // Only the OVATION, KP and SPEED rows get this hint, and since isEnabled is also false
            // when the latitude is unknown, the hint shows then too.
            if (!isEnabled
                    && (key == SettingKey.OVATION || key == SettingKey.KP || key == SettingKey.SPEED)) {
                
                TextView textView = createLabel(13, -7561301, getString(R.string.aurora_preset_source_must_be_enabled));
                LinearLayout.LayoutParams layoutparams4 = new LinearLayout.LayoutParams(-1, -2);
                
                layoutparams4.bottomMargin = dpToPx(12);
                linearLayout2.addView(textView, layoutparams4);
            }
        }

        findViewById(R.id.alert_presets_exit).setEnabled(!state.syncing);
        findViewById(R.id.alert_presets_progress).setVisibility(state.syncing ? View.VISIBLE : View.GONE);
        
        View findViewById = findViewById(R.id.action_submit);
        // A non-empty state map means the preset would change something: submit shows and select
        // and default hide, otherwise the reverse.
        boolean visible = !((Map) reviewDataAccessor.state).isEmpty();
        findViewById.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Submit also stays disabled while SettingsSync reports pending work.
        findViewById.setEnabled(!state.syncing && !SettingsSync.hasPending());
        
        findViewById(R.id.action_select).setVisibility(visible ? View.GONE : View.VISIBLE);
        View findViewById2 = findViewById(R.id.action_default);
        findViewById2.setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById2.setEnabled(!state.syncing);
        
        // messageRes 0 means there is no message, which hides the view.
        TextView textView = (TextView) findViewById(R.id.sync_now);
        textView.setVisibility(state.messageRes == 0 ? View.GONE : View.VISIBLE);
        if (state.messageRes != 0) {
            textView.setText(state.messageRes);
        }
    }

    /**
     * Ignored while syncing; with no unsaved change the screen closes at once, otherwise a
     * confirmation dialog gets the preset name and whether changes are pending.
     */
    public final void onExitRequested() {
        if (state.syncing) {
            return;
        }
        if (!state.ready) {
            finish();
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        String presetText = getString(presetStyle(state.location));
        ReviewState reviewDataAccessor = new ReviewState(state.settings,
                state.location, System.currentTimeMillis());
        boolean hasChanges = !((Map) reviewDataAccessor.state).isEmpty();
        // Showing a dialog after the state is saved would throw, and the tag check keeps repeated
        // back presses from stacking a second dialog.
        if (!fragmentManager.isStateSaved() && fragmentManager.findFragmentByTag("preset-exit-confirmation") == null) {
            PresetDialogFragment dialog = new PresetDialogFragment();
            Bundle args = new Bundle();
            args.putString("preset", presetText);
            args.putBoolean("apply", hasChanges);
            dialog.setArguments(args);
            dialog.show(fragmentManager, "preset-exit-confirmation");
        }
    }

}
