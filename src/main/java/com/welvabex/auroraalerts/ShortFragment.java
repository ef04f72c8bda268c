/*
 * Shows a short-term aurora forecast for one stored location: solar-wind gauges, Kp values, aurora
 * probability, sun and moon times and local weather. Locations come from SharedPrefManager as rows
 * of latitude, longitude and name; a GPS fix rewrites row 0, and reverse geocoding later fills
 * that row's name. UpdateAll reads the selected row and starts one myAsyncClass request per data
 * source, each tagged with a numeric code. onMyAsynTaskCompleted routes each semicolon-separated
 * reply by that code to its own views, so replies may arrive in any order. onCreate also sends the
 * stored alert settings to the forecast server when any alert purchase flag is set.
 */
package com.welvabex.auroraalerts;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.anastr.speedviewlib.SpeedView;
import com.yayandroid.locationmanager.base.LocationBaseFragment;
import com.yayandroid.locationmanager.configuration.Configurations;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

/**
 * Gets GPS fixes from LocationBaseFragment, receives HTTP results through
 * myAsyncTaskCompletedListener, and exposes UpdateAll through MyInterface so other code can
 * trigger a refresh.
 */
public class ShortFragment extends LocationBaseFragment implements myAsyncTaskCompletedListener, MyInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    SpeedView speed_Wind;
    SpeedView bz_Wind;
    SpeedView bz_Wind2;
    SpeedView bt_Wind;
    SpeedView density_Wind;
    TextView ovation_overhead;
    TextView ovation_horizon;
    TextView moon_SunRise;
    TextView moon_SunSet;
    TextView sun_Rise;
    TextView sun_Set;
    TextView moon_Vision;
    TextView temp_Now;
    TextView temp_Next;
    TextView cloud_Now;
    TextView cloud_Next;
    TextView moon_Up;
    TextView moon_Down;
    TextView sun_Up;
    TextView sun_Down;
    TextView kpNow;
    TextView locationName;
    TextView kpNext;
    TextView myicon;
    TextView myicon2;
    TextView moon;
    TextView moon0;
    /**
     * Scratch array for the split reply; every result case overwrites it before reading it, so no
     * value carries over between callbacks.
     */
    String[] arrayString;
    /**
     * Coordinates used to build request URLs; 0.0 latitude means "no location yet" and suppresses
     * the location-based requests in UpdateAll.
     */
    Double lat;
    Double lon;
    /**
     * Container view looked up in onViewCreated; showPopup anchors its window to it, so showPopup
     * needs the view to exist first.
     */
    private View mContent;
    private TextView locationText;
    /**
     * Created lazily by displayProgress and then reused, so repeated calls never stack dialogs.
     */
    private ProgressDialog progressDialog;


    /**
     * Starting both coordinates at 0.0 keeps UpdateAll from requesting forecasts until a stored or
     * GPS location is available.
     */
    public ShortFragment() {
        lat = 0.0;
        lon = 0.0;
    }

    /**
     * Builds the dialog on first use and shows it only when it is not already visible, so calling
     * this twice in a row has no extra effect.
     */
    private void displayProgress() {
        // Initialize ProgressDialog if not done yet
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.getWindow().addFlags(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage("Getting location...");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Uses the library's default location setup; the two strings are the permission rationale and
     * the prompt to enable GPS.
     */
    @Override
    public LocationConfiguration getLocationConfiguration() {
        return Configurations.defaultConfiguration("Give me the permission!", "Would you mind to turn GPS on?");
    }

    /**
     * Called for each GPS fix: stores the coordinates in row 0, requests the place name in the
     * background, then refreshes every panel.
     */
    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();
        // Row 0 of the stored table holds the device's own position; other rows are fixed
        // locations the user chose.
        String[][] oldLocations = SharedPrefManager.getInstance(getActivity()).getLocations();
        String newLocations[][] = new String[oldLocations.length][3];
        newLocations[0][0] = String.valueOf(lat);
        newLocations[0][1] = String.valueOf(lon);
        oldLocations[0][0] = String.valueOf(lat);
        oldLocations[0][1] = String.valueOf(lon);
        // The table is saved before geocoding starts, because GeocoderHandler reloads it and
        // writes only the name column of row 0.
        SharedPrefManager.getInstance(getActivity()).saveLocations(oldLocations);
        // The address lookup reports back through GeocoderHandler, so the location name can still
        // be missing when UpdateAll runs on the next line.
        LocationAddress locationAddress = new LocationAddress();
        locationAddress.getAddressFromLocation(lat, lon, getContext(), new GeocoderHandler());
        UpdateAll();
    }

    @Override
    public void onLocationFailed(int type) {

    }

    /**
     * Reloads the selected location, then fires up to six independent requests; each carries a
     * code that onMyAsynTaskCompleted uses to pick how to parse the reply and which views to fill.
     */
    @Override
    public void UpdateAll() {
        // The selected index picks a row in the stored table; 0 is the GPS row that
        // onLocationChanged keeps current.
        int locationIndex = SharedPrefManager.getInstance(getActivity()).getSelectedLocation();
        String[][] Locations = SharedPrefManager.getInstance(getActivity()).getLocations();
        // An empty string, null, or the literal text "null" (what String.valueOf gives for a null
        // value) counts as unset, so lat keeps its previous value.
        if (Locations[locationIndex][0] != null && !Locations[locationIndex][0].isEmpty() && !Locations[locationIndex][0].equals("null")) {
            lat = Double.parseDouble(Locations[locationIndex][0]);
        }
        if (Locations[locationIndex][1] != null && !Locations[locationIndex][1].isEmpty() && !Locations[locationIndex][1].equals("null")) {
            lon = Double.parseDouble(Locations[locationIndex][1]);
        }
        // The header text changes only when a name is stored, so a pending geocode leaves the
        // previous title in place.
        if (Locations[locationIndex][2] != null && !Locations[locationIndex][2].isEmpty() && !Locations[locationIndex][2].equals("null"))
            locationName.setText("AURORA FORECAST for " + Locations[locationIndex][2]);
        // Aurora probability, sun/moon times and weather all depend on position; while lat is 0.0
        // they are skipped and only the global Kp and solar-wind feeds load.
        if (lat != 0.0) {
            String url = String.format("https://forecast.example/ovation.php?android=1");
            url = url + "&lat=" + lat;
            url = url + "&long=" + lon;
            // Code 100 routes the reply to the ovation case; 300 and 600 below do the same for
            // sun/moon and weather.
            myAsyncClass tk = new myAsyncClass(this, 100);
            tk.execute(url, "ovation");
            url = String.format("https://forecast.example/suncalc.php?android=1");
            url = url + "&lat=" + lat;
            url = url + "&long=" + lon;
            myAsyncClass suk = new myAsyncClass(this, 300);
            suk.execute(url, "sun");
            url = String.format("https://api.met.no/weatherapi/locationforecast/1.9/");
            url = url + "?lat=" + lat;
            url = url + "&lon=" + lon;
            myAsyncClass wtk = new myAsyncClass(this, 600);
            wtk.execute(url, "weather");
        }
        // Kp (200), magnetic field (400) and plasma (500) do not depend on location, so they are
        // requested on every refresh.
        myAsyncClass ktk = new myAsyncClass(this, 200);
        ktk.execute("https://forecast.example/kp.txt", "kp");
        myAsyncClass dtk = new myAsyncClass(this, 400);
        dtk.execute("https://services.swpc.noaa.gov/products/solar-wind/mag-2-hour.json", "bz");
        myAsyncClass etk = new myAsyncClass(this, 500);
        etk.execute("https://services.swpc.noaa.gov/products/solar-wind/plasma-2-hour.json", "speed");
    }

    /**
     * Dispatches one finished request by its code; every case expects a semicolon-separated string
     * and does nothing when the result is "UNDEFINED".
     */
    @Override
    public void onMyAsynTaskCompleted(int code, String result) {
        // Saturation and value stay at 1, so only the hue changes across cases: 120 is green, 60
        // yellow and 0 red.
        final float[] hsv = new float[3];
        hsv[1] = 1;
        hsv[2] = 1;
        switch (code) {
            // Reply fields are two integer percentages; each view is coloured by the same number
            // it displays.
            case 100: // Ovation
                if (result != "UNDEFINED") {
                    this.arrayString = result.split(";");
                    String textOverhead = this.arrayString[0] + " %";
                    String textHorizon = this.arrayString[1] + " %";
                    ovation_overhead.setText(textHorizon);
                    ovation_horizon.setText(textOverhead);

                    int temp1 = Integer.parseInt(this.arrayString[0]);
                    int temp2 = Integer.parseInt(this.arrayString[1]);
                    // Clamping at 50 means any value of 50 % or more shows the same red.
                    if (temp2 > 50) temp2 = 50;
                    if (temp1 > 50) temp1 = 50;
                    // Hue falls linearly from 120 to 0 as the percentage goes from 0 to 50; for
                    // example 25 gives 120 - 25/50*120 = 60, which is yellow.
                    float temp3 = (float) (120 - ((double) temp1 / 50 * 120));
                    hsv[0] = temp3;
                    ovation_horizon.setTextColor(Color.HSVToColor(hsv));
                    float temp4 = (float) (120 - ((double) temp2 / 50 * 120));
                    hsv[0] = temp4;
                    ovation_overhead.setTextColor(Color.HSVToColor(hsv));
                }
                break;
            // Field 0 is the current Kp and field 1 the three-hour value; each is rewritten into
            // thirds notation such as "Kp 4+" before display.
            case 200: // Kp-index
                if (result != "UNDEFINED") {
                    this.arrayString = result.split(";");

                    String rawThreeHour = this.arrayString[1];
                    String rawNowcast = this.arrayString[0];
                    // Rounding to two decimals first keeps the fraction test exact; for example
                    // "4.666" becomes 4.67.
                    Double threeHour = Math.round(Double.parseDouble(rawThreeHour) * 100) / 100.0;
                    Double threeHourCorrect = threeHour;
                    Integer threeHourFlor = (int) Math.floor(threeHourCorrect);
                    // The fraction is rounded again because 4.67 - 4 yields 0.66999..., which
                    // would never equal .67; after rounding it does.
                    Double temp = threeHourCorrect - threeHourFlor;
                    temp = Math.round(temp * 100) / 100.0;
                    Integer temp2 = threeHourFlor + 1;
                    // A fraction of .67 is shown as the next whole number with a minus, .33 or .3
                    // as this whole number with a plus, and 0 as the plain number; for example
                    // 4.67 gives "Kp 5-", 4.33 gives "Kp 4+", 5.0 gives "Kp 5". Any other fraction
                    // leaves the raw text unchanged.
                    if (temp == .67) rawThreeHour = "Kp " + temp2.toString() + "-";
                    if (temp == .33) rawThreeHour = "Kp " + threeHourFlor.toString() + "+";
                    if (temp == .3) rawThreeHour = "Kp " + threeHourFlor.toString() + "+";
                    if (temp == 0) rawThreeHour = "Kp " + threeHourFlor.toString();

                    Double nowcast = Math.round(Double.parseDouble(rawNowcast) * 100) / 100.0;
                    Double nowcastCorrect = nowcast;
                    Integer nowcastFlor = (int) Math.floor(nowcastCorrect);
                    temp = nowcastCorrect - nowcastFlor;
                    temp = Math.round(temp * 100) / 100.0;
                    temp2 = nowcastFlor + 1;
                    if (temp == .67) rawNowcast = "Kp " + temp2.toString() + "-";
                    if (temp == .33) rawNowcast = "Kp " + nowcastFlor.toString() + "+";
                    if (temp == .3) rawNowcast = "Kp " + nowcastFlor.toString() + "+";
                    if (temp == 0) rawNowcast = "Kp " + nowcastFlor.toString();

                    // Colour depends only on the whole part: 0 to 3 green, 4 yellow, 5 and above
                    // red; negative values also fall to red but are then shown as "n/a".
                    switch (nowcastFlor) {
                        case 0:
                        case 1:
                        case 2:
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
                    kpNow.setTextColor(Color.HSVToColor(hsv));
                    switch (threeHourFlor) {
                        case 0:
                        case 1:
                        case 2:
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
                    kpNext.setTextColor(Color.HSVToColor(hsv));
                    // A negative whole part marks a missing value and replaces the text with
                    // "n/a".
                    if (nowcastFlor >= 0) kpNow.setText(rawNowcast);
                    else kpNow.setText("n/a");
                    if (threeHourFlor >= 0) kpNext.setText(rawThreeHour);
                    else kpNext.setText("n/a");

                    Log.i("test", result);
                }

                break;
            // Sun and moon reply: moonrise, moonset, visible moon percentage, a phase fraction
            // used for the icon, sunrise and sunset, in that order.
            case 300:
                if (result != "UNDEFINED") {
                    this.arrayString = result.split(";");
                    String textMoonRise = this.arrayString[0];
                    String textMoonSet = this.arrayString[1];
                    String textMoonPhase = this.arrayString[2];
                    String textMoonEmoji = this.arrayString[3];
                    String textSunRise = this.arrayString[4];
                    String textSunSet = this.arrayString[5];
                    moon_SunRise.setText(textMoonRise);
                    moon_SunSet.setText(textMoonSet);
                    sun_Rise.setText(textSunRise);
                    sun_Set.setText(textSunSet);
                    moon_Vision.setText(textMoonPhase + " %");
                    // The phase fraction is scaled by 28 and added to a base code point; for
                    // example 0.5 adds 14, so the glyph picked steps through consecutive
                    // characters of the icon font.
                    double ttt = (Float.parseFloat(textMoonEmoji));
                    // Map the moon phase onto the weather icon font's moon glyphs
                    double tt = (char) (61589 + (int) (ttt * 28));
                    String tts = Character.toString((char) tt);
                    moon.setText(tts);

                    // The icon typeface is applied here as well, so sunrise text is drawn in that
                    // font.
                    sun_Rise.setTypeface(MainActivity.weatherIcons);
                    sun_Rise.setText(textSunRise);
                }
                break;
            // Field 0 is Bz and field 1 is Bt; a reply with a single field is ignored.
            case 400: // Solar wind BZ+Bt
                if (result != "UNDEFINED") {
                    Log.i("test", result);
                    this.arrayString = result.split(";");
                    if (this.arrayString.length > 1) {
                        String rawBz = this.arrayString[0];
                        String rawBt = this.arrayString[1];
                        if (rawBz != null && !rawBz.trim().isEmpty())
                            bz_Wind.speedTo((int) (Math.floor(Double.parseDouble(rawBz)) * (-1)));
                        if (rawBz != null && !rawBz.trim().isEmpty())
                            bz_Wind2.speedTo((int) Math.floor(Double.parseDouble(rawBz)));
                        bt_Wind.setWithTremble(false);
                        // Bt's gauge range is set to 10 on every reply, before the new value is
                        // applied.
                        bt_Wind.setMaxSpeed(10);
                        if (rawBt != null && !rawBt.trim().isEmpty())
                            bt_Wind.speedTo((int) Math.floor(Double.parseDouble(rawBt)));
                    }
                }
                break;
            // Plasma reply puts density in field 0 and speed in field 1; the header words "speed"
            // and "density" are filtered out.
            case 500: // Solar wind speed
                if (result != "UNDEFINED") {
                    Log.i("test", result);
                    this.arrayString = result.split(";");
                    if (this.arrayString.length > 1) {
                        String speed = this.arrayString[1];
                        String density = this.arrayString[0];
                        if (speed != null && !speed.trim().isEmpty() && speed != "speed") {
                            // Any parse or gauge error is swallowed, so the gauge simply keeps its
                            // last value.
                            try {
                                this.speed_Wind.speedTo((int) Math.floor(Double.parseDouble(speed)));
                            } catch (Throwable throwable) {
                                // ignore unparsable value
                            }
                        }
                        if (density != null && !density.trim().isEmpty() && density != "density") {
                            try {
                                this.density_Wind.speedTo((int) Math.floor(Double.parseDouble(density)));
                            } catch (Throwable throwable) {
                                // ignore unparsable value
                            }
                        }
                    }
                }
                break;
            // Weather reply: temperature now and next, cloud now and next, then two numeric
            // weather codes that WeatherIcon turns into glyphs.
            case 600: // Weather and clouds
                if (result != "UNDEFINED") {
                    Log.i("test", result);
                    this.arrayString = result.split(";");
                    String nowTemp = this.arrayString[0];
                    String nextTemp = this.arrayString[1];
                    String nowCloud = this.arrayString[2];
                    String nextCloud = this.arrayString[3];
                    String nowIcon = this.arrayString[4];
                    String nextIcon = this.arrayString[5];
                    // A stored setting of "1" keeps Celsius; any other value converts; for example
                    // 10 is shown as "50ºF".
                    if (SharedPrefManager.getInstance(getActivity()).getTemp().equals("1")) {
                        temp_Now.setText(nowTemp + "ºC");
                        temp_Next.setText(nextTemp + "ºC");
                    } else {
                        temp_Now.setText(convertCelsiusToFahrenheit(Float.valueOf(nowTemp)) + "ºF");
                        temp_Next.setText(convertCelsiusToFahrenheit(Float.valueOf(nextTemp)) + "ºF");
                    }
                    cloud_Now.setText(nowCloud);
                    cloud_Next.setText(nextCloud);
                    myicon.setText(WeatherIcon(nowIcon));
                    myicon2.setText(WeatherIcon(nextIcon));
                }
                break;
        }
    }

    /**
     * Maps a numeric weather code to one icon-font character; several codes share a glyph, and
     * codes with no case (16 to 19, 35 to 39, above 50) give an empty string. A non-numeric code
     * throws NumberFormatException from parseInt.
     */
    private String WeatherIcon(String myIconString) {
        int myIcon = Integer.parseInt(myIconString);
        switch (myIcon) {
            case 1:
                return "\uf00d";
            case 2:
                return "\uf002";
            case 3:
                return "\uf07d";
            case 4:
                return "\uf041";
            case 5:
                return "\uf008";
            case 6:
                return "\uf010";
            case 7:
                return "\uf0b2";
            case 8:
                return "\uf065";
            case 9:
                return "\uf019";
            case 10:
                return "\uf019";
            case 11:
                return "\uf01e";
            case 12:
                return "\uf0b2";
            case 13:
                return "\uf00a";
            case 14:
                return "\uf068";
            case 15:
                return "\uf003";
            case 20:
                return "\uf068";
            case 21:
                return "\uf068";
            case 22:
                return "\uf07d";
            case 23:
                return "\uf010";
            case 24:
                return "\uf068";
            case 25:
                return "\uf010";
            case 26:
                return "\uf068";
            case 27:
                return "\uf068";
            case 28:
                return "\uf06b";
            case 29:
                return "\uf06b";
            case 30:
                return "\uf068";
            case 31:
                return "\uf068";
            case 32:
                return "\uf068";
            case 33:
                return "\uf06b";
            case 34:
                return "\uf068";
            case 40:
                return "\uf0b2";
            case 41:
                return "\uf008";
            case 42:
                return "\uf0b2";
            case 43:
                return "\uf0b2";
            case 44:
                return "\uf065";
            case 45:
                return "\uf065";
            case 46:
                return "\uf0b5";
            case 47:
                return "\uf0b5";
            case 48:
                return "\uf0b5";
            case 49:
                return "\uf01b";
            case 50:
                return "\uf01b";
            default:
                return "";
        }
    }

    /**
     * Standard fragment factory; the two strings travel in the arguments bundle so they survive
     * re-creation and are read back in onCreate.
     */
    public static ShortFragment newInstance(String param1, String param2) {
        ShortFragment fragment = new ShortFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores arguments, starts GPS only when the GPS row is selected, then pushes the stored
     * alert settings to the server.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // With any other row selected, no fix is requested and row 0 is not overwritten.
        if (SharedPrefManager.getInstance(getActivity()).getSelectedLocation() == 0) getLocation();
        // The settings array must have at least seven entries, and entries 3 and 4 must be
        // numeric, or parseInt below throws.
        String Settings[] = SharedPrefManager.getInstance(getActivity()).getSettings();
        Boolean OvationChecked = SharedPrefManager.getInstance(getActivity()).getSwitch("OvationChecked");
        Boolean KpChecked = SharedPrefManager.getInstance(getActivity()).getSwitch("KpChecked");
        Boolean SolarChecked = SharedPrefManager.getInstance(getActivity()).getSwitch("SolarChecked");
        SendSettings(Settings[0], Settings[1], Settings[2], Integer.parseInt(Settings[3]), Integer.parseInt(Settings[4]), Settings[5], Settings[6], OvationChecked, KpChecked, SolarChecked);
    }

    /**
     * Builds a query string from the alert thresholds, token, disable switches, purchase flags,
     * alert window and stored coordinates, then sends it with code 1.
     */
    public void SendSettings(String ovation, String ovationType, String kp, int speed, int bz, String density, String bt, Boolean disabledOvation, Boolean disabledKp, Boolean disabledSolar) {
        String deviceToken = SharedPrefManager.getInstance(getActivity()).getDeviceToken();
        String url = String.format("https://forecast.example/android/settings.php?android=1");
        url = url + "&ovation=" + ovation;
        url = url + "&ovationType=" + ovationType;
        url = url + "&kp=" + kp;
        // Speed is sent with an offset of 300 and Bz negated; for example a stored speed of 200 is
        // sent as 500 and a Bz of 5 as -5.
        url = url + "&speed=" + String.valueOf(speed + 300);
        url = url + "&bz=" + String.valueOf(bz * (-1));
        url = url + "&density=" + density;
        url = url + "&bt=" + bt;
        url = url + "&token=" + deviceToken;
        url = url + "&disabledOvation=" + disabledOvation;
        url = url + "&disabledKp=" + disabledKp;
        url = url + "&disabledSolar=" + disabledSolar;
        // Each purchase flag is sent as 1 or 0, so the server gets all four flags on every call.
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.ovation").equals("1")) url = url + "&unlockOvation=1";
        else url = url + "&unlockOvation=0";
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.kp").equals("1")) url = url + "&unlockKp=1";
        else url = url + "&unlockKp=0";
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.solar").equals("1")) url = url + "&unlockSolar=1";
        else url = url + "&unlockSolar=0";
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.all").equals("1")) url = url + "&unlockAll=1";
        else url = url + "&unlockAll=0";
        int startTimeInt = SharedPrefManager.getInstance(getActivity()).getTimeStartInt();
        int endTimeInt = SharedPrefManager.getInstance(getActivity()).getTimeEndInt();
        url = url + "&startTime=" + String.valueOf(startTimeInt);
        url = url + "&endTime=" + String.valueOf(endTimeInt);
        int locationIndex = SharedPrefManager.getInstance(getActivity()).getSelectedLocation();
        String[][] Locations = SharedPrefManager.getInstance(getActivity()).getLocations();
        // Coordinates are added only when stored, using the same empty/"null" test as UpdateAll;
        // otherwise the parameters are left out.
        if (Locations[locationIndex][0] != null && !Locations[locationIndex][0].isEmpty() && !Locations[locationIndex][0].equals("null")) {
            url = url + "&lat=" + Locations[locationIndex][0];
        }

        if (Locations[locationIndex][1] != null && !Locations[locationIndex][1].isEmpty() && !Locations[locationIndex][1].equals("null")) {
            url = url + "&lon=" + Locations[locationIndex][1];
        }
        // The request is sent only if at least one purchase flag is "1"; without any, nothing
        // reaches the server.
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.ovation").equals("1") ||
                SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.kp").equals("1") ||
                SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.solar").equals("1") ||
                SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.all").equals("1")
        ){
            myAsyncClass tk = new myAsyncClass(this, 1);
            tk.execute(url, "settings");
        }
    }

    /**
     * Only inflates the layout; views are bound in onViewCreated, which runs afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shortforecast, container, false);
    }

    /**
     * Entry point for other code; it only calls showPopup.
     */
    public void showPop() {
        showPopup();
    }

    /**
     * Shows a full-screen status panel about push alerts; the message is chosen by the checks
     * below, where a later check overrides an earlier one.
     */
    public void showPopup() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View popupView = inflater.inflate(R.layout.popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        TextView title = (TextView) popupView.findViewById(R.id.title);
        TextView desc = (TextView) popupView.findViewById(R.id.desc);


        // Any one of the four purchases counts as unlocked.
        boolean isUnlocked = false;
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.ovation").equals("1"))
            isUnlocked = true;
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.kp").equals("1"))
            isUnlocked = true;
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.solar").equals("1"))
            isUnlocked = true;
        if (SharedPrefManager.getInstance(getActivity()).getPurchases("com.example.auroraalerts.all").equals("1"))
            isUnlocked = true;

        title.setText("Push Notification Alerts are enabled");
        desc.setText("Everything OK. You receive alerts between " +
                SharedPrefManager.getInstance(getActivity()).getTimeStart() +
                " and " + SharedPrefManager.getInstance(getActivity()).getTimeEnd());
        title.setTextColor(Color.GREEN);
        desc.setTextColor(Color.GREEN);
        // Disabled alerts turn the message red, overriding the green "enabled" text.
        if (SharedPrefManager.getInstance(getActivity()).disabledAllAlerts()) {
            title.setText("Push Notification Alerts are disabled");
            desc.setText("You can turn it on at any time in Settings.");
            title.setTextColor(Color.RED);
            desc.setTextColor(Color.RED);
        }
        // No purchase overrides both earlier states with the yellow message, so it wins even when
        // alerts are disabled.
        if (!isUnlocked) {
            title.setText("Alerts subscription not purchased");
            desc.setText("Alerts feature is turned off. Purchase your subscription on Alerts page!");
            title.setTextColor(Color.YELLOW);
            desc.setTextColor(Color.YELLOW);
        }
        Button buttonDismiss = (Button) popupView.findViewById(R.id.button);
        // Anchored to mContent, which only exists after onViewCreated.
        popupWindow.showAsDropDown(mContent, 0, 0);
        buttonDismiss.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Touching anywhere on the popup also closes it, not just the button.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
    }


    /**
     * Opens a full-screen help note with the given title and body, anchored to the tapped view;
     * the button or any touch closes it.
     */
    public void showNote(View view, String title_text, String body_text) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View popupView = inflater.inflate(R.layout.notes, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        TextView title = (TextView) popupView.findViewById(R.id.title);
        TextView desc = (TextView) popupView.findViewById(R.id.desc);
        title.setText(title_text);
        desc.setText(body_text);
        Button buttonDismiss = (Button) popupView.findViewById(R.id.button);
        buttonDismiss.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAsDropDown(view, 0, 0);
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
    }

    /**
     * Binds every view, attaches help notes, sets gauge ranges and icon typefaces, and only then
     * calls UpdateAll, because the result callbacks write into these fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept as a field because showPopup uses it as its anchor.
        mContent = (View) view.findViewById(R.id.short_content);
        speed_Wind = (SpeedView) view.findViewById(R.id.speedWind);
        bz_Wind = (SpeedView) view.findViewById(R.id.bzWind);
        bz_Wind2 = (SpeedView) view.findViewById(R.id.bzWind2);
        bt_Wind = (SpeedView) view.findViewById(R.id.btWind);
        density_Wind = (SpeedView) view.findViewById(R.id.densityWind);
        ovation_overhead = (TextView) view.findViewById(R.id.ovation1);
        ovation_horizon = (TextView) view.findViewById(R.id.ovation2);
        moon_SunRise = (TextView) view.findViewById(R.id.moonSunRise);
        moon_SunSet = (TextView) view.findViewById(R.id.moonSunSet);
        sun_Rise = (TextView) view.findViewById(R.id.sunRise);
        sun_Set = (TextView) view.findViewById(R.id.sunSet);
        moon_Vision = (TextView) view.findViewById(R.id.moonVision);
        temp_Now = (TextView) view.findViewById(R.id.tempNow);
        temp_Next = (TextView) view.findViewById(R.id.tempNext);
        cloud_Now = (TextView) view.findViewById(R.id.cloudNow);
        cloud_Next = (TextView) view.findViewById(R.id.cloudNext);
        sun_Up = (TextView) view.findViewById(R.id.sunUp);
        sun_Down = (TextView) view.findViewById(R.id.sunDown);
        moon_Up = (TextView) view.findViewById(R.id.moonUp);
        moon_Down = (TextView) view.findViewById(R.id.moonDown);
        kpNow = (TextView) view.findViewById(R.id.kp1);
        kpNext = (TextView) view.findViewById(R.id.kp2);
        locationName = (TextView) view.findViewById(R.id.location);
        TextView weatherNow = (TextView) view.findViewById(R.id.weatherNow);
        TextView weatherNext = (TextView) view.findViewById(R.id.weatherNext);
        TextView ovationPercent = (TextView) view.findViewById(R.id.textView2);
        TextView ovationTitleHorizon = (TextView) view.findViewById(R.id.textView3);
        TextView kpTitle = (TextView) view.findViewById(R.id.textView7);
        TextView moonTitle = (TextView) view.findViewById(R.id.moon);
        TextView sunTitle = (TextView) view.findViewById(R.id.sun1);
        // Each tappable value and its heading open the same help text; the pairs below follow this
        // pattern.
        ovation_overhead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_overhead_title), getResources().getString(R.string.ovation_overhead_desc));
            }
        });
        ovationPercent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_overhead_title), getResources().getString(R.string.ovation_overhead_desc));
            }
        });
        ovation_horizon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_horizon_title), getResources().getString(R.string.ovation_horizon_desc));
            }
        });
        ovationTitleHorizon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_horizon_title), getResources().getString(R.string.ovation_horizon_desc));
            }
        });
        speed_Wind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_speed_title), getResources().getString(R.string.ovation_speed_desc));
            }
        });
        bz_Wind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_bz_title), getResources().getString(R.string.ovation_bz_desc));
            }
        });
        bt_Wind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_bt_title), getResources().getString(R.string.ovation_bt_desc));
            }
        });
        density_Wind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_density_title), getResources().getString(R.string.ovation_density_desc));
            }
        });
        kpNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_observed_kp_title), getResources().getString(R.string.ovation_observed_kp_desc));
            }
        });
        kpNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_kp_title), getResources().getString(R.string.ovation_kp_desc));
            }
        });
        kpTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_kp_title), getResources().getString(R.string.ovation_kp_desc));
            }
        });
        cloud_Now.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_weather_title), getResources().getString(R.string.ovation_weather_desc));
            }
        });
        cloud_Next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_weather_title), getResources().getString(R.string.ovation_weather_desc));
            }
        });
        sun_Down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_sun_title), getResources().getString(R.string.ovation_sun_desc));
            }
        });
        sun_Up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_sun_title), getResources().getString(R.string.ovation_sun_desc));
            }
        });
        sunTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_sun_title), getResources().getString(R.string.ovation_sun_desc));
            }
        });
        weatherNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_weather_title), getResources().getString(R.string.ovation_weather_desc));
            }
        });
        weatherNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_weather_title), getResources().getString(R.string.ovation_weather_desc));
            }
        });
        moon_Vision.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_moon_title), getResources().getString(R.string.ovation_moon_desc));
            }
        });
        moonTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showNote(arg0, getResources().getString(R.string.ovation_moon_title), getResources().getString(R.string.ovation_moon_desc));
            }
        });
        // Fixed ranges: speed up to 800 and density up to 10; Bz gauges keep their default range
        // with tremble turned off.
        speed_Wind.setWithTremble(false);
        speed_Wind.setMaxSpeed(800);
        density_Wind.setWithTremble(false);
        density_Wind.setMaxSpeed(10);
        bz_Wind.setWithTremble(false);
        bz_Wind2.setWithTremble(false);
        // These reuse the weatherNow and weatherNext views found above, so the same views display
        // the WeatherIcon glyphs and open the weather note.
        myicon = (TextView) view.findViewById(R.id.weatherNow);
        myicon2 = (TextView) view.findViewById(R.id.weatherNext);
        TextView sunicon = (TextView) view.findViewById(R.id.sun1);
        moon = (TextView) view.findViewById(R.id.moon);
        moon0 = (TextView) view.findViewById(R.id.moon0);
        myicon.setTypeface(MainActivity.weatherIcons);
        myicon2.setTypeface(MainActivity.weatherIcons);
        sunicon.setTypeface(MainActivity.weatherIcons);
        sunicon.setText(R.string.wi_horizon_alt);
        moon.setTypeface(MainActivity.weatherIcons);
        moon0.setTypeface(MainActivity.weatherIcons);
        sun_Up.setTypeface(MainActivity.weatherIcons);
        sun_Up.setText(R.string.wi_sunrise);
        sun_Down.setTypeface(MainActivity.weatherIcons);
        sun_Down.setText(R.string.wi_sunset);
        moon_Up.setTypeface(MainActivity.weatherIcons);
        moon_Up.setText(R.string.wi_moonrise);
        moon_Down.setTypeface(MainActivity.weatherIcons);
        moon_Down.setText(R.string.wi_moonset);
        // Fills all panels once the views exist; later GPS fixes call this again.
        UpdateAll();
    }

    /**
     * Rounds to the nearest whole degree; for example 50 gives (50-32)*5/9 = 10.
     */
    public static int convertFahrenheitToCelcius(float fahrenheit) {

        // Do calculation
        Float celsius = (fahrenheit - 32) * 5 / 9;

        // Round to nearest int
        return Math.round(celsius);
    }

    /**
     * Rounds to the nearest whole degree; for example 21.5 gives 70.7, returned as 71, and -40
     * stays -40.
     */
    public static int convertCelsiusToFahrenheit(Float celsius) {

        // Do calculation
        Float fahrenheit = (celsius * 9) / 5 + 32;

        // Round to nearest int
        return Math.round(fahrenheit);
    }

    /**
     * Receives the reverse-geocode result and stores it as the name of row 0, which UpdateAll
     * shows on its next run.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String locationAddress;
            // Only what == 1 carries an address, under the key "address"; any other value stores
            // null, which UpdateAll treats as no name.
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    locationAddress = bundle.getString("address");
                    break;
                default:
                    locationAddress = null;
            }
            // The table is reloaded here rather than captured earlier, so coordinates saved in the
            // meantime are kept.
            String[][] oldLocations = SharedPrefManager.getInstance(getActivity()).getLocations();
            oldLocations[0][2] = locationAddress;
            SharedPrefManager.getInstance(getActivity()).saveLocations(oldLocations);
        }
    }
}
