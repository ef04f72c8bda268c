/*
 * Lets the user set alert thresholds with six sliders, a horizon/overhead choice and three
 * switches, keeps them in SharedPrefManager and sends them to a settings endpoint as one query
 * string. In-app purchases gate the alerts. A UiCheckout built in onAttach and started in onCreate
 * loads the inventory, puts prices on the unlock buttons and reports purchases through per-SKU
 * listeners; each listener records the unlock, turns its switch on and resends the settings.
 * Purchase flags cached in preferences unlock the view as soon as it is created, and the inventory
 * result then reconciles it. Every slider, switch or radio change funnels into SendSettings, which
 * only contacts the server once at least one purchase flag is stored.
 */
package com.welvabex.auroraalerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kyleduo.switchbutton.SwitchButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.IntentStarter;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.UiCheckout;

public class AlertsFragment extends Fragment implements myAsyncTaskCompletedListener{

    /**
     * Ovation threshold slider. Inside the slider listeners a parameter with the same name shadows
     * it, so those listeners reach it as AlertsFragment.this.seekBar.
     */
    SeekBar seekBar;
    SeekBar seekBarKp;
    SeekBar seekBarSpeed;
    SeekBar seekBarBz;
    SeekBar seekBarBt;
    SeekBar seekBarDensity;
    /**
     * When checked, the ovation type sent is overhead; otherwise it is horizon.
     */
    RadioButton oberheadButton;
    RadioButton horizonRadioButton;
    Button unlockOvationButton;
    Button unlockKpButton;
    Button unlockSolarButton;
    Button unlockAllButton;
    TextView textAll;
    TextView textAll2;
    /**
     * The three switch states are mirrored in preferences under OvationChecked, KpChecked and
     * SolarChecked, and each settings request carries them.
     */
    SwitchButton switchOvation;
    SwitchButton switchKp;
    SwitchButton switchSolar;
    Activity activity = this.getActivity();
    private PopupWindow pw;
    private TextView mTextView;
    private TextView mTextViewKp;
    private TextView mTextViewSpeed;
    private TextView mTextViewBz;
    private TextView mTextViewBt;
    private TextView mTextViewDensity;
    Toast mToast;
    /**
     * Shared scratch colour for every label. Saturation and value are set to 1 once in
     * onViewCreated, and each SetColor method only rewrites the hue before calling
     * Color.HSVToColor.
     */
    float[] hsv = new float[3];
    /**
     * Intermediate value of the linear colour formula; every colouring call overwrites it.
     */
    double hue = 0;

    public static AlertsFragment newInstance(String param1, String param2) {
        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment, for
     * example after a configuration change.
     */
    public AlertsFragment() {}

    /**
     * Inflates R.layout.popup into a full-screen PopupWindow shown below the anchor with no
     * offset. The window stays open until the user touches it.
     */
    public void showPopup(final View anchorView) {

        View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup, null);

        // Creating the PopupWindow
        final PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.showAsDropDown(anchorView, 0, 0);

        // Any touch on the popup closes it
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                popupWindow.dismiss();
                // Returning true marks the touch as handled once the window is dismissed.
                return true;
            }
        });
    }

    /**
     * Reads the current position of all six sliders and the three switch states and passes them to
     * SendSettings, then asks the host to recolour its menu. The cast requires the host activity
     * to be MainActivity, otherwise it throws ClassCastException.
     */
    public void SendSettingsAll() {

        int ovation = seekBar.getProgress();
        int Kp = seekBarKp.getProgress();
        int speed = seekBarSpeed.getProgress();
        int bz = seekBarBz.getProgress();
        int density = seekBarDensity.getProgress();
        int bt = seekBarBt.getProgress();


        SendSettings(ovation, Kp, speed, bz, density, bt, switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());

        ((MainActivity) this.getActivity()).colorMenu();

    }

    /**
     * Saves the values locally, then builds the query string from them, the stored device token,
     * the purchase flags, the alert time window and the selected location. It starts myAsyncClass
     * only when a purchase flag is set. Slider values are sent as raw progress except speed and
     * bz, which are transformed below.
     */
    private void SendSettings(int ovation, int Kp, int speed, int bz, int density, int bt, Boolean OvationPurchase, Boolean KpPurchase, Boolean SolarPurchase) {

        String token = SharedPrefManager.getInstance(this.getActivity()).getDeviceToken();

        // The local save happens before the purchase check, so values are kept even when no
        // request is sent.
        SharedPrefManager.getInstance(getActivity()).saveSettings(ovation, "horizon", Kp, speed, bz, density, bt, OvationPurchase, KpPurchase, SolarPurchase);
        String ovationType = "horizon";
        // The radio state is read here rather than passed in, so callers only supply slider and
        // switch values.
        if (oberheadButton.isChecked()) {
            ovationType = "overhead";
        }

        String url;
        url = String.format("https://api.example/android/settings.php?android=1") + "&ovation=" + String.valueOf(ovation);
        url = url + "&ovationType=" + ovationType;

        url = url + "&kp=" + String.valueOf(Kp);
        // The speed slider starts at zero, but the value sent is offset by 300, matching the label
        // drawn by SetColorSpeed: progress 150 is sent as 450.
        url = url + "&speed=" + String.valueOf(speed + 300);
        // Bz progress is sent negated, as SetColorBz also displays it: progress 5 becomes -5, and
        // 0 stays 0.
        url = url + "&bz=" + String.valueOf(bz * -1);
        url = url + "&density=" + String.valueOf(density);
        url = url + "&bt=" + String.valueOf(bt);
        url = url + "&token=" + token;
        // Boolean objects concatenate as true or false, so these three parameters carry the three
        // switch states, one per alert.
        url = url + "&disabledOvation=" + OvationPurchase;
        url = url + "&disabledKp=" + KpPurchase;
        url = url + "&disabledSolar=" + SolarPurchase;

        // Each purchase flag is sent as 1 only when the stored string equals 1; any other stored
        // value sends 0. equals is called on the returned string, so getPurchases must not return
        // null.
        String settings = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.ovation");
        if (settings.equals("1")) {
            url = url + "&unlockOvation=1";
        } else url = url + "&unlockOvation=0";

        settings = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.kp");
        if (settings.equals("1")) {
            url = url + "&unlockKp=1";
        } else url = url + "&unlockKp=0";

        settings = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.solar");
        if (settings.equals("1")) {
            url = url + "&unlockSolar=1";
        } else url = url + "&unlockSolar=0";

        settings = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.all");
        if (settings.equals("1")) {
            url = url + "&unlockAll=1";
        } else url = url + "&unlockAll=0";



        // The alert time window is read from preferences as integers and sent unchanged.
        int startTime = SharedPrefManager.getInstance(this.getActivity()).getTimeStartInt();
        int endTime = SharedPrefManager.getInstance(this.getActivity()).getTimeEndInt();
        url = url + "&startTime=" + String.valueOf(startTime);
        url = url + "&endTime=" + String.valueOf(endTime);

        // selectedLocation indexes the first dimension of the locations table. Column 0 is sent as
        // lat and column 1 as lon, each only when it is non-empty and not the text null, so a
        // blank slot sends no coordinates.
        int selectedLocation = SharedPrefManager.getInstance(this.getActivity()).getSelectedLocation();
        String Locations[][] = SharedPrefManager.getInstance(this.getActivity()).getLocations();

        if ((!Locations[selectedLocation][0].isEmpty()) && (Locations[selectedLocation][0] != null) && (!Locations[selectedLocation][0].equals("null"))) {
            url = url + "&lat=" + Locations[selectedLocation][0];
        }
        if ((!Locations[selectedLocation][1].isEmpty()) && (Locations[selectedLocation][1] != null) && (!Locations[selectedLocation][1].equals("null"))) {
            url = url + "&lon=" + Locations[selectedLocation][1];
        }

        // Settings are only sent to the server once at least one alert is unlocked
        if ((SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.ovation").equals("1")) ||
            (SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.kp").equals("1")) ||
            (SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.solar").equals("1")) ||
            (SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.all").equals("1"))) {
            // Command 1 and the tag settings identify this request. Its completion arrives in
            // onMyAsynTaskCompleted, which takes no action on it.
            myAsyncClass getTask = new myAsyncClass(this, 1);
            getTask.execute(url, "settings");
        }
    }

    /**
     * Shows progress plus 300 and colours the label by the slider position. Unlike SetColor there
     * is no off state, so 0 shows 300.
     */
    public void SetColorSpeed(TextView mTextView, SeekBar seekBar, int progress) {

        mTextView.setText("" + (progress + 300));

        Log.i("seek", String.valueOf(seekBar.getMax()));

        // hue = 1.4 - (max - progress) / max, and the hue angle is 120 - hue * 120. With max 100,
        // progress 0 gives hue 0.4 and angle 72; progress 50 gives 0.9 and angle 12.
        hue = 1.4 - (seekBar.getMax() - progress) / ((double) seekBar.getMax());
        hsv[0] = (float) (120 - (hue * 120));
        mTextView.setTextColor(Color.HSVToColor(hsv));
    }

    /**
     * Uses the same linear colouring as SetColorSpeed on the raw progress. Full opacity is
     * restored first so a label greyed at 0 recovers once moved. At progress 0 the number is
     * replaced by off at half opacity, keeping the colour already computed.
     */
    public void SetColor(TextView mTextView, SeekBar seekBar, int progress) {

        mTextView.setText("" + progress);

        hue = 1.4 - (seekBar.getMax() - progress) / ((double) seekBar.getMax());
        hsv[0] = (float) (120 - (hue * 120));
        mTextView.setTextColor(Color.HSVToColor(hsv));
        mTextView.setAlpha(1);
        if (progress == 0) {
            mTextView.setText("off");
            mTextView.setAlpha(0.5f);
        }
    }

    /**
     * Displays the progress negated, so progress 7 shows -7, and applies the same off rule and
     * colour formula as SetColor. Here the colour is computed after the off check, which gives the
     * same result.
     */
    public void SetColorBz(TextView mTextView, SeekBar seekBar, int progress) {

        mTextView.setText("" + progress * -1);
        mTextView.setAlpha(1);
        if (progress == 0) {
            mTextView.setText("off");
            mTextView.setAlpha(0.5f);
        }

        hue = 1.4 - (seekBar.getMax() - progress) / ((double) seekBar.getMax());
        hsv[0] = (float) (120 - (hue * 120));
        mTextView.setTextColor(Color.HSVToColor(hsv));

    }

    /**
     * Text and colour go to the mTextViewKp field, so the Kp label must be bound before the first
     * call. The text shows the progress as given, while the colour uses the progress raised to at
     * least 2.
     */
    public void SetColorKp(TextView mTextView, SeekBar seekBar, int progress) {

        mTextViewKp.setText("Kp " + progress);

        if (progress < 2) {
            progress = 2;
        }

        // After the raise to 2, progress 2 and 3 give green (hue 120), 4 gives yellow (60), and 5
        // or more gives red (0).
        switch (progress) {
            case 0:
                hsv[0] = 120;
                break;
            case 1:
                hsv[0] = 120;
                break;
            case 2:
                hsv[0] = 120;
                break;
            case 3:
                hsv[0] = 120;
                break;
            case 4:
                hsv[0] = 60;
                break;
            default:
                hsv[0] = 0;
                break;
        }
        mTextViewKp.setTextColor(Color.HSVToColor(hsv));
    }

    /**
     * Shows the progress as a percent, then snaps the slider back into 10..90. Once the listener
     * is attached, setProgress fires onProgressChanged again with the clamped value, so dragging
     * to 95 ends up showing 90%. During onViewCreated no listener is attached yet, so the label
     * keeps the unclamped text.
     */
    public void SetColorOvation(TextView mTextView, SeekBar seekBar, int progress) {

        mTextView.setText(progress + "%");

        if (progress < 10) {
            seekBar.setProgress(10);
        }

        if (progress > 90) {
            seekBar.setProgress(90);
        }

        // The colour saturates at 50, with hue angle 120 - p / 50 * 120: 10 gives 96, 25 gives 60,
        // and anything from 50 up gives red.
        if (progress > 50) progress = 50;

        hsv[0] = (float) (120 - (double) progress / 50 * 120);
        mTextView.setTextColor(Color.HSVToColor(hsv));

    }


    /**
     * Binds views, restores purchases, switch states and slider positions from preferences, then
     * attaches the listeners. The order matters: slider and switch values are restored before
     * their listeners exist, so restoring neither writes preferences back nor sends a request.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saturation and brightness stay 1 for every label colour from here on; only the hue
        // changes.
        hsv[1] = 1;
        hsv[2] = 1;

        seekBar = view.findViewById(R.id.seekBarOvation);
        seekBarKp = view.findViewById(R.id.seekBarKp);
        seekBarBz = view.findViewById(R.id.seekBarBz);
        seekBarBt = view.findViewById(R.id.seekBarBt);
        seekBarSpeed = view.findViewById(R.id.seekBarSpeed);
        seekBarDensity = view.findViewById(R.id.seekBarDensity);
        oberheadButton = view.findViewById(R.id.button21);
        horizonRadioButton = view.findViewById(R.id.button22);
        unlockOvationButton = view.findViewById(R.id.unlockOvationButton);
        unlockKpButton = view.findViewById(R.id.unlockKpButton);
        unlockSolarButton = view.findViewById(R.id.unlockSolarButton);
        unlockAllButton = view.findViewById(R.id.unlockAllButton);
        textAll = view.findViewById(R.id.textView0);
        textAll2 = view.findViewById(R.id.textView00);
        switchOvation = view.findViewById(R.id.switch3);
        switchKp = view.findViewById(R.id.switchKp);
        switchSolar = view.findViewById(R.id.switchSpeed);

        // Cached purchase flags give an unlocked view immediately; InventoryCallback later
        // reconciles it against the store's answer.
        String ovation_ = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.ovation");
        if (ovation_.equals("1")) {
            unlockOvation();
        }

        String solar_ = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.solar");
        if (solar_.equals("1")) {
            unlockSolar();
        }
        String Kp_ = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.kp");
        if (Kp_.equals("1")) {
            unlockKp();
        }

        // Owning all three single alerts counts as owning the bundle, so the bundle button and its
        // two texts are hidden as well.
        if ((ovation_.equals("1")) && (solar_.equals("1")) && (Kp_.equals("1"))) {
            unlockAll();
        }

        String all_ = SharedPrefManager.getInstance(this.getActivity()).getPurchases("com.exampledev.auroraalerts.all");
        if (all_.equals("1")) {
            unlockAll();
        }

        // setCheckedNoEvent comes from SwitchButton and skips the change listener. A stored value
        // other than the text true leaves the switch off.
        if (Boolean.valueOf(SharedPrefManager.getInstance(this.getActivity()).getSwitch("OvationChecked"))) {
            switchOvation.setCheckedNoEvent(true);
        } else {
            switchOvation.setCheckedNoEvent(false);
        }

        if (Boolean.valueOf(SharedPrefManager.getInstance(this.getActivity()).getSwitch("KpChecked"))) {
            switchKp.setCheckedNoEvent(true);
        } else {
            switchKp.setCheckedNoEvent(false);
        }

        if (Boolean.valueOf(SharedPrefManager.getInstance(this.getActivity()).getSwitch("SolarChecked"))) {
            switchSolar.setCheckedNoEvent(true);
        } else {
            switchSolar.setCheckedNoEvent(false);
        }

        // Each switch saves its new state and resends all settings, but only while it is shown.
        switchOvation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isShown is false while the switch or an ancestor is hidden or detached. A change
                // made then is ignored: nothing is saved or sent.
                if (switchOvation.isShown()) {
                    SharedPrefManager.getInstance(getActivity()).saveSwitch("OvationChecked", isChecked);
                    SendSettingsAll();
                }
            }
        });
        switchKp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchKp.isShown()) {
                    SharedPrefManager.getInstance(getActivity()).saveSwitch("KpChecked", isChecked);
                    SendSettingsAll();
                }
            }
        });
        switchSolar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (switchSolar.isShown()) {
                    SharedPrefManager.getInstance(getActivity()).saveSwitch("SolarChecked", isChecked);
                    SendSettingsAll();
                }
            }
        });

        // Asks for all owned purchases plus details of the four in-app SKUs; the result arrives in
        // InventoryCallback.onLoaded.
        final Inventory.Request request = Inventory.Request.create();
        request.loadAllPurchases();
        request.loadSkus(ProductTypes.IN_APP, getInAppSkus());
        mCheckout.loadInventory(request, new InventoryCallback());

        unlockOvationButton.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                final Purchase purchase = mPurchase;
                // Starts the billing flow for the ovation SKU with a null payload. The outcome
                // reaches PurchaseListenerOvation by way of onActivityResult.
                mCheckout.startPurchaseFlow(ProductTypes.IN_APP, "com.exampledev.auroraalerts.ovation", null, new PurchaseListenerOvation());
            }
        });

        unlockKpButton.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                final Purchase purchase = mPurchase;
                // Same flow for the Kp SKU, answered by PurchaseListenerKp.
                mCheckout.startPurchaseFlow(ProductTypes.IN_APP, "com.exampledev.auroraalerts.kp", null, new PurchaseListenerKp());
            }
        });

        unlockSolarButton.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                final Purchase purchase = mPurchase;
                // Same flow for the solar SKU, answered by PurchaseListenerSolar.
                mCheckout.startPurchaseFlow(ProductTypes.IN_APP, "com.exampledev.auroraalerts.solar", null, new PurchaseListenerSolar());
            }
        });

        unlockAllButton.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                final Purchase purchase = mPurchase;
                // Same flow for the bundle SKU, answered by PurchaseListenerAll.
                mCheckout.startPurchaseFlow(ProductTypes.IN_APP, "com.exampledev.auroraalerts.all", null, new PurchaseListenerAll());
            }
        });

        SegmentedGroup s2 = view.findViewById(R.id.segmented2);
        // Switching between horizon and overhead resends everything; SendSettings reads the radio
        // state itself.
        s2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SendSettings(seekBar.getProgress(), seekBarKp.getProgress(),
                        seekBarSpeed.getProgress(), seekBarBz.getProgress(), seekBarDensity.getProgress(), seekBarBt.getProgress(), switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());
            }
        });

        // Adds 10 to the speed slider's current progress; the restore below replaces it whenever a
        // stored speed is applied.
        seekBarSpeed.incrementProgressBy(10);


        // Stored settings are indexed 0 ovation, 1 ovation type, 2 Kp, 3 speed, 4 bz, 5 density, 6
        // bt. Each number is parsed with Integer.parseInt, so a non-numeric entry throws
        // NumberFormatException.
        String settings[] = SharedPrefManager.getInstance(this.getActivity()).getSettings();
        if (settings[0] != "0") seekBar.setProgress(Integer.parseInt(settings[0]));
        if (settings[1] == "overhead") {
            oberheadButton.setChecked(true);
            horizonRadioButton.setChecked(false);
        } else {
            oberheadButton.setChecked(false);
            horizonRadioButton.setChecked(true);
        }
        if (settings[2] != "0") seekBarKp.setProgress(Integer.parseInt(settings[2]));

        if (settings[3] != "0") seekBarSpeed.setProgress(Integer.parseInt(settings[3]));
        if (settings[4] != "0") seekBarBz.setProgress(Integer.parseInt(settings[4]));
        if (settings[5] != "0") seekBarDensity.setProgress(Integer.parseInt(settings[5]));
        if (settings[6] != "0") seekBarBt.setProgress(Integer.parseInt(settings[6]));

        // Labels are drawn from the restored positions before any slider listener exists, so these
        // calls only draw and send nothing.
        mTextView = view.findViewById(R.id.ovation);
        SetColorOvation(mTextView, seekBar, seekBar.getProgress());

        mTextViewKp = view.findViewById(R.id.kpProcent);
        SetColorKp(mTextViewKp, seekBarKp, seekBarKp.getProgress());

        mTextViewSpeed = view.findViewById(R.id.speedProcent);
        SetColorSpeed(mTextViewSpeed, seekBarSpeed, seekBarSpeed.getProgress());

        mTextViewBz = view.findViewById(R.id.bzProcent);
        SetColorBz(mTextViewBz, seekBarBz, seekBarBz.getProgress());

        mTextViewBt = view.findViewById(R.id.btProcent);
        SetColor(mTextViewBt, seekBarBt, seekBarBt.getProgress());

        mTextViewDensity = view.findViewById(R.id.densityProcent);
        SetColor(mTextViewDensity, seekBarDensity, seekBarDensity.getProgress());


        // Every slider follows one pattern: onProgressChanged redraws its label during the drag,
        // and onStopTrackingTouch sends the full settings once the user lets go, so one drag costs
        // one request.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                SetColorOvation(mTextView, seekBar, progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Here the seekBar parameter is the ovation slider itself; the other listeners
                // reach the ovation value through AlertsFragment.this.seekBar because their
                // parameter shadows the field.
                SendSettings(seekBar.getProgress(), seekBarKp.getProgress(),
                        seekBarSpeed.getProgress(), seekBarBz.getProgress(), seekBarDensity.getProgress(), seekBarBt.getProgress(), switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());
            }
        });

        seekBarKp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Kp cannot stay below 2. The slider is snapped to 2, which fires this listener
                // again with 2, and the label is drawn for 2 either way.
                if (progress < 2) {
                    seekBar.setProgress(2);
                    SetColorKp(mTextViewKp, seekBar, 2);
                } else SetColorKp(mTextViewKp, seekBar, progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The parameter is the Kp slider, so the ovation value comes from the field
                // through AlertsFragment.this.
                SendSettings(AlertsFragment.this.seekBar.getProgress(), seekBar.getProgress(),
                        seekBarSpeed.getProgress(), seekBarBz.getProgress(), seekBarDensity.getProgress(), seekBarBt.getProgress(), switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());
            }
        });

        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                SetColorSpeed(mTextViewSpeed, seekBar, progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SendSettings(AlertsFragment.this.seekBar.getProgress(), seekBarKp.getProgress(),
                        seekBar.getProgress(), seekBarBz.getProgress(), seekBarDensity.getProgress(), seekBarBt.getProgress(), switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());
            }
        });

        seekBarBz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // A programmatic move to 0 only replaces the text with OFF. A user move goes
                // through SetColorBz, which then writes off in lower case at half opacity.
                if (progress == 0) mTextViewBz.setText("OFF");
                if (fromUser) SetColorBz(mTextViewBz, seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SendSettings(AlertsFragment.this.seekBar.getProgress(), seekBarKp.getProgress(),
                        seekBarSpeed.getProgress(), seekBar.getProgress(), seekBarDensity.getProgress(), seekBarBt.getProgress(), switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());
            }
        });

        seekBarBt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Same split as bz: a programmatic move to 0 only writes OFF, and a user move is
                // recoloured by SetColor.
                if (progress == 0) mTextViewBt.setText("OFF");
                if (fromUser)
                    SetColor(mTextViewBt, seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SendSettings(AlertsFragment.this.seekBar.getProgress(), seekBarKp.getProgress(),
                        seekBarSpeed.getProgress(), seekBarBz.getProgress(), seekBarDensity.getProgress(), seekBar.getProgress(), switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());
            }
        });

        seekBarDensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress == 0) mTextViewDensity.setText("OFF");
                if (fromUser) SetColor(mTextViewDensity, seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SendSettings(AlertsFragment.this.seekBar.getProgress(), seekBarKp.getProgress(),
                        seekBarSpeed.getProgress(), seekBarBz.getProgress(), seekBar.getProgress(), seekBarBt.getProgress(), switchOvation.isChecked(), switchKp.isChecked(), switchSolar.isChecked());
            }
        });

    }

    /**
     * Shows and enables the unlock button, then turns the switch off with setChecked. That call
     * fires the switch listener, so while the switch is shown the off state is saved and the
     * settings are sent.
     */
    public void lockOvation() {
        unlockOvationButton.setEnabled(true);
        unlockOvationButton.setVisibility(View.VISIBLE);
        switchOvation.setChecked(false);
    }

    /**
     * Same as lockOvation for the Kp button and switch.
     */
    public void lockKp() {
        unlockKpButton.setEnabled(true);
        unlockKpButton.setVisibility(View.VISIBLE);
        switchKp.setChecked(false);
    }

    /**
     * Same as lockOvation for the solar button and switch.
     */
    public void lockSolar() {
        unlockSolarButton.setEnabled(true);
        unlockSolarButton.setVisibility(View.VISIBLE);
        switchSolar.setChecked(false);
    }

    /**
     * Hides the three single unlock buttons with INVISIBLE, keeping their space, and removes the
     * bundle button and its two texts with GONE. It then stores all four purchase flags. The
     * switch saves only write true where true is already stored, so the stored switch states stay
     * as they were.
     */
    public void unlockAll() {

        unlockOvationButton.setVisibility(View.INVISIBLE);
        unlockKpButton.setVisibility(View.INVISIBLE);
        unlockSolarButton.setVisibility(View.INVISIBLE);
        unlockAllButton.setVisibility(View.GONE);
        textAll.setVisibility(View.GONE);
        textAll2.setVisibility(View.GONE);

        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.ovation");
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.kp");
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.solar");
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.all");

        if (Boolean.valueOf(SharedPrefManager.getInstance(getActivity()).getSwitch("OvationChecked")))
            SharedPrefManager.getInstance(getActivity()).saveSwitch("OvationChecked", true);
        if (Boolean.valueOf(SharedPrefManager.getInstance(getActivity()).getSwitch("KpChecked")))
            SharedPrefManager.getInstance(getActivity()).saveSwitch("KpChecked", true);
        if (Boolean.valueOf(SharedPrefManager.getInstance(getActivity()).getSwitch("SolarChecked")))
            SharedPrefManager.getInstance(getActivity()).saveSwitch("SolarChecked", true);

    }

    /**
     * Hides the same views and stores the same purchase flags as unlockAll, but also stores every
     * switch as on, so all alerts start enabled right after the bundle is bought.
     */
    public void unlockAllFirst() {

        unlockOvationButton.setVisibility(View.INVISIBLE);
        unlockKpButton.setVisibility(View.INVISIBLE);
        unlockSolarButton.setVisibility(View.INVISIBLE);
        unlockAllButton.setVisibility(View.GONE);
        textAll.setVisibility(View.GONE);
        textAll2.setVisibility(View.GONE);

        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.ovation");
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.kp");
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.solar");
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.all");

        SharedPrefManager.getInstance(getActivity()).saveSwitch("OvationChecked", true);
        SharedPrefManager.getInstance(getActivity()).saveSwitch("KpChecked", true);
        SharedPrefManager.getInstance(getActivity()).saveSwitch("SolarChecked", true);

    }

    /**
     * Records the ovation purchase and hides its button without touching the stored switch state;
     * the First variants below also store the switch as on for a fresh purchase.
     */
    public void unlockOvation() {
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.ovation");
        unlockOvationButton.setVisibility(View.INVISIBLE);
    }

    public void unlockKp() {
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.kp");
        unlockKpButton.setVisibility(View.INVISIBLE);
    }

    public void unlockSolar() {
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.solar");
        unlockSolarButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Used by PurchaseListenerOvation: same as unlockOvation, plus the stored switch is set on.
     */
    public void unlockOvationFirst() {
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.ovation");
        unlockOvationButton.setVisibility(View.INVISIBLE);
        SharedPrefManager.getInstance(getActivity()).saveSwitch("OvationChecked", true);
    }

    public void unlockKpFirst() {
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.kp");
        unlockKpButton.setVisibility(View.INVISIBLE);
        SharedPrefManager.getInstance(getActivity()).saveSwitch("KpChecked", true);
    }

    public void unlockSolarFirst() {
        SharedPrefManager.getInstance(this.getActivity()).savePurchases("com.exampledev.auroraalerts.solar");
        unlockSolarButton.setVisibility(View.INVISIBLE);
        SharedPrefManager.getInstance(getActivity()).saveSwitch("SolarChecked", true);
    }

    /**
     * Inflates the layout without attaching it to the container; views are bound later in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alerts, container, false);
    }



    /**
     * The billing result is handed to the checkout first so the pending purchase listener is
     * called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCheckout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created in onAttach, started in onCreate and stopped in onDestroy. onAttach runs before
     * onCreate, so the checkout exists by the time start is called.
     */
    private UiCheckout mCheckout;
    /**
     * The last successful purchase, set by each purchase listener.
     */
    private Purchase mPurchase;
    private Inventory mInventory;

    /**
     * Launches the billing IntentSender from the fragment so the result is delivered to this
     * fragment's onActivityResult and from there to the checkout.
     */
    private static class MyIntentStarter implements IntentStarter {

        @Nonnull
        private final Fragment mFragment;

        public MyIntentStarter(@Nonnull Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void startForResult(@Nonnull IntentSender intentSender, int requestCode, @Nonnull Intent fillInIntent) throws IntentSender.SendIntentException {
            // The request code from the checkout is passed through unchanged, with no flag changes
            // and no options bundle.
            mFragment.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
        }
    }

    /**
     * The context is cast to Activity so the shared Billing object can be fetched through
     * AuroraAlerts.get. The checkout built here is tied to this fragment and launches flows
     * through MyIntentStarter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final Activity activity = (Activity) context;
        final Billing billing = AuroraAlerts.get(activity).getBilling();
        mCheckout = Checkout.forUi(new MyIntentStarter(this), this, billing);
    }

    /**
     * On success, records the bundle, hides all unlock buttons, stores every switch as on, then
     * checks the three switches and sends the settings. Each setChecked also fires its switch
     * listener, which sends on its own while the switch is shown, so one purchase can produce
     * several requests. onError does nothing, so a failed flow leaves the view unchanged.
     */
    private class PurchaseListenerAll extends EmptyRequestListener<Purchase> {

        public void onSuccess(@Nonnull Purchase purchase) {
            mPurchase = purchase;
            SharedPrefManager.getInstance(getActivity()).savePurchases("com.exampledev.auroraalerts.all");

            unlockAllFirst();
            switchSolar.setChecked(true);
            switchKp.setChecked(true);
            switchOvation.setChecked(true);
            SendSettingsAll();
        }

        public void onError(int response, @Nonnull Exception e) {

        }

    }

    /**
     * Solar counterpart of PurchaseListenerAll: it records the purchase, stores the switch as on,
     * checks it and sends; errors change nothing.
     */
    private class PurchaseListenerSolar extends EmptyRequestListener<Purchase> {

        public void onSuccess(@Nonnull Purchase purchase) {
            mPurchase = purchase;
            SharedPrefManager.getInstance(getActivity()).savePurchases("com.exampledev.auroraalerts.solar");
            unlockSolarFirst();

            switchSolar.setChecked(true);

            SendSettingsAll();

        }

        public void onError(int response, @Nonnull Exception e) {
        }

    }

    /**
     * Kp counterpart of PurchaseListenerSolar, with the same order of steps and the same silent
     * error handling.
     */
    private class PurchaseListenerKp extends EmptyRequestListener<Purchase> {

        public void onSuccess(@Nonnull Purchase purchase) {
            mPurchase = purchase;
            SharedPrefManager.getInstance(getActivity()).savePurchases("com.exampledev.auroraalerts.kp");
            unlockKpFirst();

            switchKp.setChecked(true);

            SendSettingsAll();

        }

        public void onError(int response, @Nonnull Exception e) {
        }

    }

    /**
     * Ovation counterpart of PurchaseListenerSolar, with the same order of steps and the same
     * silent error handling.
     */
    private class PurchaseListenerOvation extends EmptyRequestListener<Purchase> {

        public void onSuccess(@Nonnull Purchase purchase) {
            mPurchase = purchase;
            SharedPrefManager.getInstance(getActivity()).savePurchases("com.exampledev.auroraalerts.ovation");
            unlockOvationFirst();

            switchOvation.setChecked(true);

            SendSettingsAll();

        }

        public void onError(int response, @Nonnull Exception e) {
        }

    }

    /**
     * Starts the checkout created in onAttach, paired with stop in onDestroy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckout.start();
    }

    @Override
    public void onDestroy() {
        mCheckout.stop();
        super.onDestroy();
    }

    /**
     * Returns a new mutable list of the four in-app SKU ids on every call.
     */
    private static List<String> getInAppSkus() {
        final List<String> skus = new ArrayList<>();
        skus.addAll(Arrays.asList("com.exampledev.auroraalerts.ovation","com.exampledev.auroraalerts.kp","com.exampledev.auroraalerts.solar", "com.exampledev.auroraalerts.all"));
        return skus;
    }

    /**
     * Applies the store's answer. Prices go onto the unlock buttons, each alert is unlocked or
     * locked by ownership, the switches are resynced from preferences, and the settings are sent
     * once.
     */
    private class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            // The IN_APP entry holds that product type's SKU details and purchase states.
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            final Inventory.Product product2 = Inventory.Products.empty().get(ProductTypes.IN_APP);

            // Show the store prices on the unlock buttons
            for (int i=0; i<product.getSkus().size(); i++){
                // Each SKU id is matched against the four known ids; an SKU with any other id
                // changes no button.
                Sku tmp = product.getSkus().get(i);
                if (tmp.id.code.equals("com.exampledev.auroraalerts.all")){
                    unlockAllButton.setText(tmp.price);
                }
                if (tmp.id.code.equals("com.exampledev.auroraalerts.ovation")){
                    unlockOvationButton.setText(tmp.price);
                }
                if (tmp.id.code.equals("com.exampledev.auroraalerts.kp")){
                    unlockKpButton.setText(tmp.price);
                }
                if (tmp.id.code.equals("com.exampledev.auroraalerts.solar")){
                    unlockSolarButton.setText(tmp.price);
                }

            }


            // Owned means unlocked. An alert that isn't owned is locked unless the bundle is
            // owned. With only the bundle owned, no lock call runs and unlockAll below hides every
            // button.
            if (product.isPurchased("com.exampledev.auroraalerts.ovation")) {
                unlockOvation();
            } else if (!(product.isPurchased("com.exampledev.auroraalerts.all"))) lockOvation();

            if (product.isPurchased("com.exampledev.auroraalerts.kp")) {
                unlockKp();
            } else if (!(product.isPurchased("com.exampledev.auroraalerts.all"))) lockKp();

            if (product.isPurchased("com.exampledev.auroraalerts.solar")) {
                unlockSolar();
            } else if (!(product.isPurchased("com.exampledev.auroraalerts.all"))) lockSolar();

            // Owning the three singles also unlocks the bundle view, mirroring the check in
            // onViewCreated.
            if (product.isPurchased("com.exampledev.auroraalerts.ovation") && product.isPurchased("com.exampledev.auroraalerts.kp") && product.isPurchased("com.exampledev.auroraalerts.solar")) {
                unlockAll();
            }
            if (product.isPurchased("com.exampledev.auroraalerts.all")) {
                unlockAll();
            }

            // Lock calls above may have turned switches off through their listeners, so each
            // switch is reset from the stored state without firing events.
            if (Boolean.valueOf(SharedPrefManager.getInstance(getActivity()).getSwitch("OvationChecked"))) {
                switchOvation.setCheckedNoEvent(true);
            } else {
                switchOvation.setCheckedNoEvent(false);
            }

            if (Boolean.valueOf(SharedPrefManager.getInstance(getActivity()).getSwitch("KpChecked"))) {
                switchKp.setCheckedNoEvent(true);
            } else {
                switchKp.setCheckedNoEvent(false);
            }

            if (Boolean.valueOf(SharedPrefManager.getInstance(getActivity()).getSwitch("SolarChecked"))) {
                switchSolar.setCheckedNoEvent(true);
            } else {
                switchSolar.setCheckedNoEvent(false);
            }

            // Pushes the reconciled state once per inventory load; SendSettings still sends
            // nothing unless a purchase flag is stored.
            SendSettingsAll();
        }
    }

    /**
     * Completion callback from myAsyncClass; the body is empty, so the reply to the settings
     * request is not acted on.
     */
    @Override
    public void onMyAsynTaskCompleted(int command, String responseString) {

    }
}
