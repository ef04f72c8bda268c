/*
 * Runs the aurora dashboard screen: it fetches aurora, sun, weather and Kp data for the resolved
 * location and writes the results into text views, gauges and the home screen widget cache.
 * refresh() cancels the previous round, starts fetch tasks whose results come back through
 * onResult, and submits one background solar wind task. activeRequestCount, failureCount and
 * lastUpdateText are shared across each round, and finishLoading closes the round when the count
 * reaches zero. requestQueue watches Kp and aurora fetches for stalls, and its progress dialog
 * closes once none remain. onViewCreated must bind views before refresh runs, and onStart/onStop
 * pair the listener registration and watchdog activity.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.dispatch.DispatchRunnable;

import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;
import com.welvabex.auroraalerts.ForecastSpeedView;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * onResult is the FailureListener callback that every fetch started by startTask reports to,
 * identified by its numeric type.
 */
public class AuroraFragment extends Fragment implements FailureListener {
    /**
     * Set from the resolved location in refresh, then used in request URLs, the widget cache key
     * and the hourly forecast key.
     */
    public Double longitude = 0.0;
    public Double latitude = 0.0;
    /**
     * Failed results in the current round; refresh resets it to 0, and any value above 0 when the
     * round ends shows a toast.
     */
    public int failureCount;
    /**
     * Outstanding requests in the current round: startTask and refresh raise it, finishLoading
     * lowers it but never below 0, and reaching 0 triggers the end-of-round work.
     */
    public int activeRequestCount;
    /**
     * The field names do not match the layout ids bound in onViewCreated: thirdGauge holds
     * R.id.tempGauge and tempGauge holds R.id.xrayGauge.
     */
    public SpeedView speedGauge, densityGauge, bzGauge, thirdGauge, tempGauge;
    /** A gauge whose speed text SpeedTextSizeListener hides; the dashboard layout sets none, so every gauge shows its text. */
    public SpeedView mainGauge;
    public TextView kpNowView, kpForecastView, currentWeatherIcon, forecastWeatherIcon;
    /**
     * Restored from the "solar_wind_cache" preference in onViewCreated, and null when that
     * preference is absent or fails to parse; updateGauges reads it.
     */
    public ParamsPair cachedSolarWind;
    public TextView solarWindView;
    /**
     * Registered in onStart and unregistered in onStop, so it only listens while the fragment is
     * started.
     */
    public final PrefChangeListener prefListener = new PrefChangeListener(this, 12);
    /**
     * Scratch array that each onResult case overwrites with its own split response.
     */
    public String[] parsedValues;
    public TextView speedView;
    public TextView densityView, temperatureView, windView, humidityView, tempCelsiusView;
    public TextView tempFahrenheitView, windDirectionView, pressureView, cloudView;
    public TextView visibilityView, dewPointView, uvView;
    public TextView kpLabelView, kpValueView, solarIconView, solarIconView2;
    /**
     * Watchdog keyed by result type: startTask adds entries for types 100 and 200, and onResult
     * removes an entry when that type reports back.
     */
    public final TaskWatchdog requestQueue = new TaskWatchdog(this, new DispatchRunnable(this, 15));
    /**
     * FetchAsyncTask instances started since the last refresh; refresh and onDestroyView cancel
     * each one and clear the list.
     */
    public final ArrayList pendingTasks = new ArrayList<>();
    /**
     * Static, so both pools are shared by every instance of this fragment: two threads for the
     * solar wind task and four for fetches.
     */
    public static final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    public static final ExecutorService taskExecutor = Executors.newFixedThreadPool(4);
    /**
     * Future of the last submitted background task, cancelled before refresh submits a new one and
     * in onDestroyView.
     */
    public Future pendingUpdate;
    /**
     * requestGeneration rises with each background submission and in onDestroyView;
     * refreshGeneration rises with each refresh and in onDestroyView. Tasks capture the value
     * current when they start.
     */
    public int requestGeneration;
    public int refreshGeneration;
    /**
     * Empty until a type 100 result is shown; finishLoading writes it back to the label, replacing
     * the "updating" text set by refresh.
     */
    public String lastUpdateText = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public HourlyForecastController auroraController;

    /**
     * Built in refresh before any fetch starts, because startTask passes it to the CoordinateTask
     * of types 100 and 600.
     */
    public SolarWindXmlParser lastRequest;

    @Override
    public final void onResult(int type, String response) {
        // The watchdog entry is removed before the detach check, so results that arrive after the
        // view is gone still clear their entry.
        requestQueue.tasks.remove(Integer.valueOf(type));
        // The progress dialog is cleared from the field before dismiss, so a second result cannot
        // dismiss it again.
        if (requestQueue.progressDialog != null && !requestQueue.hasStalledTask()) {
            AlertDialog dialog = requestQueue.progressDialog;
            if (dialog != null) {
                requestQueue.progressDialog = null;
                dialog.dismiss();
            }
        }
        // The check is rescheduled on every result so the watchdog re-evaluates the remaining
        // entries.
        requestQueue.scheduleCheck();
        // A detached fragment or type 1 returns here without calling finishLoading, so
        // activeRequestCount is not lowered for that result. A null response counts as a failure.
        if (!isAdded() || getView() == null) return;
        if (type == 1) return;
        if (response == null) {
            finishLoading(false);
            return;
        }
        try {
            // validateFields may rewrite the response; an IllegalArgumentException counts as a
            // failure for this round.
            response = NumberParser.validateFields(type, response);
        } catch (IllegalArgumentException e) {
            finishLoading(false);
            return;
        }
        Context requireAppContext = requireContext();
        // The location is copied once so the cache key and hourly key below use the same
        // coordinates.
        double latitude = this.latitude;
        double longitude = this.longitude;
        // Keep the home screen widgets' cache in step with the fresh data
        if (AuroraWidgetHelper.getAllWidgetIds(requireAppContext).length != 0 && (type == 100 || type == 200 || type == 600)) {
            // Four decimals in Locale.US, so latitude 60.1 and longitude 5.3 give the key
            // "60.1000,5.3000" on any device locale.
            String key = String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
            ForecastData forecastData = SettingsUtils.loadCache(requireAppContext, key);
            // Any exception while updating the widget cache is swallowed, so the screen update
            // below still runs.
            try {
                long now = System.currentTimeMillis();
                if (type == 100) {
                    forecastData.applyResponse(now, response);
                    forecastData.failed = false;
                }
                if (type == 200) {
                    // The "kp" body is split into two fields; the first is parsed with the range
                    // 0.0 to 9.0 and is saved right away through saveKpCache as well as in the
                    // merge below.
                    String[] kpFields = NumberParser.splitResponseFields(2, NumberParser.parseFeedBody("kp", response));
                    forecastData.kp = NumberParser.parseRangedNumber(kpFields[0], 0.0, 9.0);
                    forecastData.kpAt = now;
                    SettingsUtils.saveKpCache(requireAppContext, forecastData);
                }
                if (type == 600) {
                    String[] cloudFields = NumberParser.splitResponseFields(7, response);
                    // Clouds come from the third of seven fields, with the percent sign stripped
                    // before parsing.
                    forecastData.clouds = NumberParser.parseInteger(100, cloudFields[2].replace("%", ""));
                    forecastData.cloudsAt = now;
                }
                // The merge runs once for whichever of the three types was applied, then all
                // widgets are redrawn.
                SettingsUtils.mergeCache(requireAppContext, key, forecastData);
                AuroraWidgetHelper.updateAllWidgets(requireAppContext, null);
            } catch (Exception e) {
            }
        }

        // Saturation and value stay at 1 and only the hue changes: 120 gives green, 60 yellow and
        // 0 red.
        float[] hsv = {0, 1, 1};
        switch (type) {
            case 100:
                // The -1 limit keeps trailing empty fields; responses of two characters or fewer
                // leave the views unchanged.
                if (!"UNDEFINED".equals(response) && response.length() > 2) {
                    parsedValues = response.split(";", -1);
                    if (parsedValues.length > 1) {
                        // Field 0 goes to the forecast view and field 1 to the now view.
                        String forecastText = parsedValues[0] + " %";
                        String nowText = parsedValues[1] + " %";
                        TextView lastUpdated = getView().findViewById(R.id.lastUpdated);
                        lastUpdateText = getString(R.string.updatedAt, DateFormat.getTimeFormat(requireContext()).format(new Date()));
                        lastUpdated.setText(lastUpdateText);

                        kpNowView.setText(nowText);
                        kpForecastView.setText(forecastText);
                        // Both fields must be integers; other text makes Integer.parseInt throw
                        // NumberFormatException.
                        int forecastPercent = Integer.parseInt(parsedValues[0]);
                        int nowPercent = Integer.parseInt(parsedValues[1]);
                        if (nowPercent > 50) {
                            nowPercent = 50;
                        }
                        if (forecastPercent > 50) {
                            forecastPercent = 50;
                        }
                        // Percentages are capped at 50 and mapped linearly onto the hue, so 0%
                        // gives 120 and 25% gives 120 - 0.5 * 120 = 60.
                        hsv[0] = (float) (120 - (forecastPercent / 50d) * 120);
                        kpForecastView.setTextColor(Color.HSVToColor(hsv));
                        hsv[0] = (float) (120 - (nowPercent / 50d) * 120);
                        kpNowView.setTextColor(Color.HSVToColor(hsv));

                    }
                }
                break;
            case 200:
                if (!"UNDEFINED".equals(response)) {
                    // Field 0 is the current Kp shown in kpLabelView, and field 1 is the forecast
                    // shown in kpValueView.
                    parsedValues = response.split(";", -1);
                    String forecastKp = parsedValues[1];
                    String nowKp = parsedValues[0];
                    // The value is rounded to two decimals and split into whole and fractional
                    // parts. 4.67 becomes "Kp 5-", 4.33 or 4.3 becomes "Kp 4+", and 4.0 becomes
                    // "Kp 4". Any other fraction, such as 4.5, keeps the raw field text.
                    double forecastValue = Math.round(Double.parseDouble(forecastKp) * 100) / 100D;
                    int integ = (int) Math.floor(forecastValue);
                    double mant = Math.round((forecastValue - integ) * 100) / 100D;
                    Integer trendIndex = integ + 1;
                    if (Double.valueOf(mant) == 0.67D) forecastKp = "Kp " + trendIndex.toString() + "-";
                    if (Double.valueOf(mant) == 0.33D) forecastKp = "Kp " + integ + "+";
                    if (Double.valueOf(mant) == 0.3D) forecastKp = "Kp " + integ + "+";
                    if (Double.valueOf(mant) == 0D) forecastKp = "Kp " + integ;
                    double nowValue = Math.round(Double.parseDouble(nowKp) * 100) / 100D;
                    int integ2 = (int) Math.floor(nowValue);
                    double mant2 = Math.round((nowValue - integ2) * 100) / 100D;
                    Integer trendIndex2 = integ2 + 1;
                    if (Double.valueOf(mant2) == 0.67D) nowKp = "Kp " + trendIndex2.toString() + "-";
                    if (Double.valueOf(mant2) == 0.33D) nowKp = "Kp " + integ2 + "+";
                    if (Double.valueOf(mant2) == 0.3D) nowKp = "Kp " + integ2 + "+";
                    if (Double.valueOf(mant2) == 0D) nowKp = "Kp " + integ2;
                    // The colour follows the whole part: 0 to 3 green, 4 yellow, and anything
                    // else, including 5 and above or negatives, red.
                    if (integ2 == 0 || integ2 == 1 || integ2 == 2 || integ2 == 3) {
                        hsv[0] = 120;
                    } else if (integ2 == 4) {
                        hsv[0] = 60;
                    } else {
                        hsv[0] = 0;
                    }
                    kpLabelView.setTextColor(Color.HSVToColor(hsv));
                    if (integ == 0 || integ == 1 || integ == 2 || integ == 3) {
                        hsv[0] = 120;
                    } else if (integ == 4) {
                        hsv[0] = 60;
                    } else {
                        hsv[0] = 0;
                    }
                    kpValueView.setTextColor(Color.HSVToColor(hsv));

                    // A negative whole part, for example from -1, shows the loading text instead
                    // of a Kp label.
                    if (integ2 >= 0)
                        kpLabelView.setText(nowKp);
                    else
                        kpLabelView.setText(R.string.loadingData);
                    if (integ >= 0)
                        kpValueView.setText(forecastKp);
                    else
                        kpValueView.setText(R.string.loadingData);
                    Log.i("test", response);
                }
                break;
            case 300:
                if (!"UNDEFINED".equals(response)) {

                    parsedValues = response.split(";", -1);
                    // Fields in order are speed, density, humidity, solar, temp and wind; fewer
                    // than six fields throws ArrayIndexOutOfBoundsException.
                    String speed = parsedValues[0];
                    String density = parsedValues[1];
                    String humidity = parsedValues[2];
                    String solar = parsedValues[3];
                    String temp = parsedValues[4];
                    String wind = parsedValues[5];
                    speedView.setText(speed);
                    densityView.setText(density);
                    temperatureView.setText(temp);
                    windView.setText(wind);
                    humidityView.setText(humidity + " %");
                    // Glyph from the icon font, picked by the fractional value
                    int tempResId = (int) (Float.parseFloat(solar) * 28.0) + 61589;
                    String solarIcon = Character.toString((char) tempResId);

                    solarIconView.setText(solarIcon);
                    // temperatureView switches to the icon font, and its text is set again after
                    // the switch.
                    temperatureView.setTypeface(MainActivity.weatherIconFont);
                    temperatureView.setText(temp);
                }
                break;
            case 600:
                if (!"UNDEFINED".equals(response)) {
                    // The first 100 shared hourly rows are blanked before the new weather response
                    // is applied.
                    for (int index = 0; index < 100; index++) HourlyForecast.rows[index] = "";
                    Log.i("test", response);
                    parsedValues = response.split(";", -1);
                    AppPrefs.getInstance(getActivity());
                    // The "tempCelsium" preference defaults to "1"; any other value converts both
                    // fields with F = C * 9 / 5 + 32, so -3.5 gives 25.7, which rounds to 26.
                    if (AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).getString("tempCelsium", "1").equals("1")) {
                        tempCelsiusView.setText(parsedValues[0] + "\u00baC");
                        tempFahrenheitView.setText(parsedValues[1] + "\u00baC");
                    } else {
                        //Fahrenheit
                        tempCelsiusView.setText(Math.round(Float.valueOf(parsedValues[0]) * 9.0f / 5.0f + 32.0f) + "\u00baF");
                        tempFahrenheitView.setText(Math.round(Float.valueOf(parsedValues[1]) * 9.0f / 5.0f + 32.0f) + "\u00baF");
                    }
                    windDirectionView.setText(parsedValues[2]);
                    pressureView.setText(parsedValues[3]);
                    // Fields 4 and 5 are numeric weather codes that iconForCode turns into font
                    // glyphs.
                    currentWeatherIcon.setText(iconForCode(parsedValues[4]));
                    forecastWeatherIcon.setText(iconForCode(parsedValues[5]));
                    String imageName = parsedValues[6];

                    HourlyForecastController controller = auroraController;
                    // Hourly data is the eighth field and is only used when a controller exists
                    // and the field is present.
                    if (controller != null && parsedValues.length > 7) {
                        String lat = String.valueOf(latitude);
                        String lon = String.valueOf(longitude);
                        String hourlyData = parsedValues[7];
                        controller.updateSourceKey();
                        String locationKey = lat + "/" + lon;
                        // A new AlertTask is queued only when the "lat/lon" key differs from the
                        // controller's loaded key; the incremented changeCount travels with it as
                        // its generation.
                        if (!HourlyForecastController.sameIndexPair(locationKey, controller.loadedKey)) {
                            int generation = ++controller.changeCount;
                            HourlyForecastController.singleExecutor.execute(
                                    new AlertTask(controller, generation, hourlyData, locationKey, 2));
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Every type that gets this far counts as a success, including unknown types that fall to
        // the default case.
        finishLoading(true);
    }

    /**
     * An empty code gives the not-available string, and so does any integer not listed. Several
     * codes share one glyph, and non-numeric text makes parseInt throw.
     */
    public final String iconForCode(String code) {
        if (code.length() < 1) return getString(R.string.iconNa);
        switch (Integer.parseInt(code)) {
            case 1: return "\uf00d";
            case 2: return "\uf002";
            case 3: return "\uf07d";
            case 4: return "\uf041";
            case 5: return "\uf008";
            case 6: return "\uf010";
            case 7: case 12: return "\uf0b2";
            case 8: return "\uf065";
            case 9: case 10: return "\uf019";
            case 11: return "\uf01e";
            case 13: return "\uf00a";
            case 14: return "\uf068";
            case 15: return "\uf003";
            case 20: case 21: return "\uf068";
            case 22: return "\uf07d";
            case 23: return "\uf010";
            case 24: return "\uf068";
            case 25: return "\uf010";
            case 26: case 27: return "\uf068";
            case 28: case 29: return "\uf06b";
            case 30: case 31: case 32: return "\uf068";
            case 33: return "\uf06b";
            case 34: return "\uf068";
            case 40: return "\uf0b2";
            case 41: return "\uf008";
            case 42: case 43: return "\uf0b2";
            case 44: case 45: return "\uf065";
            case 46: case 47: case 48: return "\uf0b5";
            case 49: case 50: return "\uf01b";
            default: return getString(R.string.iconNa);
        }
    }

    /**
     * With an active location, refresh starts four fetches plus one background task, so the count
     * goes 5 to 0 and only the fifth call does the end-of-round work.
     */
    public final void finishLoading(boolean success) {
        if (!success) failureCount++;
        activeRequestCount = Math.max(0, activeRequestCount - 1);
        if (activeRequestCount == 0) {
            // When the view is gone, the count and failures are still updated, but no views are
            // touched.
            if (getView() == null) return;
            // True only when the round had no failures and the resolved location is active.
            boolean hasWidget = failureCount == 0 && AuroraWidgetHelper.resolveLaunchedWidget(requireActivity()).active;
            ReportSubmitter client = ReportSubmitter.instance;
            if (client != null) {
                client.sentAnalytics = hasWidget;
                client.session.start = -1L;
            }
            TextView lastUpdated = getView().findViewById(R.id.lastUpdated);
            lastUpdated.setText(lastUpdateText);
            Context requireContext = requireContext();
            // Only the caller that flips busy from false to true queues a cache task, so
            // concurrent rounds queue at most one.
            if (OvalCache.busy.compareAndSet(false, true)) {
                File cacheDir = requireContext.getApplicationContext().getFilesDir();
                DispatchRunnable task = new DispatchRunnable(cacheDir, 5);
                OvalCache.executor.execute(task);
            }

            if (failureCount > 0) {
                Toast.makeText(requireContext(), R.string.cantConnect, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the display name CountryLookup gives for the location, then asks it to look the
     * location up.
     */
    public final void showSolarWind(WidgetLocation location) {
        solarWindView.setText(CountryLookup.displayName(requireContext(), location));
        CountryLookup.requestLookup(requireContext(), location);
    }

    public final void updateGauges() {
        if (getView() == null) {
            return;
        }
        AppPrefs.getInstance(requireContext());
        RadioButton today = getView().findViewById(R.id.rbToday);
        // Without cached readings the radio label is plain "today"; otherwise the cached timestamp
        // is formatted into the "latest" label.
        if (cachedSolarWind == null) {
            today.setText(getString(R.string.sw_today));
        } else {
            long monthFirst = cachedSolarWind.timestamp;
            today.setText(getString(R.string.sw_latest, monthFirst));
        }
        String source = cachedSolarWind == null ? AppPrefs.getSolarWindSource()
                : cachedSolarWind.label;
        // A source of "ACE" selects the ACE name; any other value, including null, selects the
        // NOAA name.
        String sourceName = getString("ACE".equals(source) ? R.string.swsAce : R.string.swsNoaa);
        TextView sourceView = getView().findViewById(R.id.solarWindSource);
        sourceView.setText(getString(R.string.swSource, sourceName));

        // Gauges change only when cached readings exist: speed on speedGauge, density on
        // tempGauge, bz on densityGauge (second argument negated) and thirdGauge, and bt on
        // bzGauge.
        if (cachedSolarWind != null) {
            WindSampleParams params;
            // The "solar_wind_future" preference picks the second parameter set, and false or
            // missing picks the first.
            if (AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).getBoolean("solar_wind_future", false)) {
                params = cachedSolarWind.second;
            } else {
                params = cachedSolarWind.first;
            }
            ((ForecastSpeedView) speedGauge).updateSpeed(params.speed, params.speed);
            ((ForecastSpeedView) tempGauge).updateSpeed(params.density, params.density);
            ((ForecastSpeedView) densityGauge).updateSpeed(params.bz, -params.bz);
            ((ForecastSpeedView) thirdGauge).updateSpeed(params.bz, params.bz);
            ((ForecastSpeedView) bzGauge).updateSpeed(params.bt, params.bt);
        }

    }

    /**
     * The refresh generation is captured when the task is created, so the adapter carries the
     * round it belongs to.
     */
    public final void startTask(int type, String url, String cacheKey) {
        int generation = refreshGeneration;
        FetchAsyncTask task = new FetchAsyncTask(new CallbackAdapter(generation, 1, this), type);
        // A CoordinateTask is attached only to types 100 and 600, and only when a ReportSubmitter
        // instance exists.
        if (ReportSubmitter.instance != null && (type == 100 || type == 600)) {
            task.pendingUpdate = new CoordinateTask(generation, this, ReportSubmitter.instance,
                    lastRequest);
        }
        pendingTasks.add(task);
        activeRequestCount++;
        // Only types 100 and 200 are watched for stalls; putting the same type again replaces the
        // earlier entry.
        if (type == 100 || type == 200) {
            requestQueue.tasks.put(type, new TimestampedHolder(task));
            requestQueue.scheduleCheck();
        }
        // The task receives the URL and its cache key as its two parameters.
        task.executeOnExecutor(taskExecutor, new String[]{url, cacheKey});
    }

    public final void showInfoDialog(String title, String message) {
        // Does nothing when the fragment is not attached, since the parent fragment manager is
        // needed.
        if (!isAdded()) return;
        InfoDialogFragment.show(getParentFragmentManager(), title, message, false);
    }

    public final void refresh(boolean force) {
        // The force flag is only passed on to the hourly controller.
        if (!isAdded() || getView() == null) return;
        // The generation rises before the old tasks are cancelled, so anything they deliver
        // belongs to an older round.
        refreshGeneration++;
        if (ReportSubmitter.instance != null) {
            ReportSubmitter.instance.sentAnalytics = false;
            ReportSubmitter.instance.session.start = -1;
        }
        if (auroraController != null) {
            auroraController.refresh(force);
        }
        requestQueue.reset();
        ArrayList tasks = pendingTasks;
        int size = tasks.size();
        for (int index = 0; index < size; index++) {
            FetchAsyncTask task = (FetchAsyncTask) tasks.get(index);
            task.cancel(true);
            task.request.cancel();
        }
        pendingTasks.clear();
        // The counters are zeroed after cancelling, so the new round starts its count from the
        // requests below.
        failureCount = 0;
        activeRequestCount = 0;
        ((TextView) getView().findViewById(R.id.lastUpdated)).setText(R.string.updating);
        WidgetLocation location = AuroraWidgetHelper.resolveLaunchedWidget(requireActivity());
        latitude = location.latitude;
        longitude = location.longitude;
        showSolarWind(location);
        lastRequest = ReportSubmitter.instance == null ? null : new SolarWindXmlParser(latitude, longitude, ReportSubmitter.instance.counter.get());
        // Aurora, sun and weather are fetched only for an active location, while Kp is always
        // fetched, so an inactive location counts one fetch plus the background task.
        if (location.active) {
            startTask(100, "https://forecast.example/ovation.php?android=1&lat=" + latitude + "&long=" + longitude, "ovation");
            startTask(300, "https://forecast.example/suncalc.php?android=1&lat=" + latitude + "&long=" + longitude, "sun");
            startTask(600, "https://api.met.no/weatherapi/locationforecast/2.0/classic?lat=" + latitude + "&lon=" + longitude, "weather_hourly");
        }
        startTask(200, "https://forecast.example/kp.txt", "kp");
        if (pendingUpdate != null) {
            pendingUpdate.cancel(true);
        }
        // The previous background Future was cancelled just above, and the new one gets a fresh
        // generation.
        int generation = ++requestGeneration;
        AppPrefs.getInstance(requireContext());
        boolean useAce = "ACE".equals(AppPrefs.getSolarWindSource());
        // The background task is counted here because it does not go through startTask.
        activeRequestCount++;
        BackgroundTask4 task = new BackgroundTask4(this, useAce, generation, 1);
        pendingUpdate = backgroundExecutor.submit(task);
    }

    public final void loadBannerImage() {
        // Skipped when the view is gone or the fragment is detached, since both calls need the
        // view.
        if (getView() == null || !isAdded()) return;
        NumberParser.updateGpsAgeLabel(getView());
        ImageView banner = getView().findViewById(R.id.bannerImage);
        StatusIconBinder.applyStatusIcon(banner);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // AppPrefs.getInstance is called before static AppPrefs members are read throughout this
        // class.
        AppPrefs.getInstance(getActivity());
        AppPrefs.getSelectedLocation();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dashboard, container, false);
    }

    @Override
    public final void onDestroyView() {
        // The controller is nulled so later onResult, onResume and onStart calls skip it.
        if (auroraController != null) {
            auroraController.stop();
            auroraController = null;
        }
        // Both generations rise and the watchdog stops, so tasks started for this view belong to
        // an older generation.
        refreshGeneration++;
        requestQueue.stop();
        requestQueue.reset();
        requestGeneration++;
        if (pendingUpdate != null) {
            pendingUpdate.cancel(true);
        }
        // Clears every pending callback and message posted to the main thread handler.
        mainHandler.removeCallbacksAndMessages(null);
        ArrayList tasks = pendingTasks;
        int size = tasks.size();
        for (int index = 0; index < size; index++) {
            FetchAsyncTask task = (FetchAsyncTask) tasks.get(index);
            task.cancel(true);
            task.request.cancel();
        }
        pendingTasks.clear();
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadBannerImage();
        if (auroraController != null) auroraController.refresh(false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppPrefs.getInstance(requireContext());
        AppPrefs.getPrefs().registerOnSharedPreferenceChangeListener(prefListener);
        showSolarWind(AuroraWidgetHelper.resolveLaunchedWidget(requireActivity()));
        loadBannerImage();
        requestQueue.active = true;
        requestQueue.scheduleCheck();
        int selectedLocation = AppPrefs.getSelectedLocation();
        // When the selected location is 0, the location name is updated from the context.
        if (selectedLocation == 0) {
            LocationNames.updateLocationName(requireContext());
        }
        if (auroraController != null) {
            auroraController.attached = true;
            auroraController.prefs.registerOnSharedPreferenceChangeListener(auroraController.prefListener);
            auroraController.updateSourceKey();
            auroraController.refresh(false);
        }
    }

    @Override
    public final void onStop() {
        if (auroraController != null) auroraController.stop();
        requestQueue.stop();
        AppPrefs.getInstance(requireContext());
        AppPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onStop();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.fabBackground);
        MainActivity activity = (MainActivity) requireActivity();

        // Click listeners
        loadBannerImage();
        View bannerView = view.findViewById(R.id.bannerImage);
        bannerView.setOnClickListener(new ActionClickListener3(activity, 0));

        view.findViewById(R.id.menuButton).setOnClickListener(new ActionClickListener3(activity, 1));
        view.findViewById(R.id.infoKpNow).setOnClickListener(new ActionClickListener2(this, 7));
        view.findViewById(R.id.infoKpForecast).setOnClickListener(new ActionClickListener2(this, 8));
        view.findViewById(R.id.infoSolarWind).setOnClickListener(new ActionClickListener2(this, 9));
        view.findViewById(R.id.labelKpNow).setOnClickListener(new ActionClickListener2(this, 0));
        view.findViewById(R.id.labelKpForecast).setOnClickListener(new ActionClickListener2(this, 1));
        view.findViewById(R.id.labelCurrentWeather).setOnClickListener(new ActionClickListener2(this, 2));
        view.findViewById(R.id.labelForecastWeather).setOnClickListener(new ActionClickListener2(this, 3));
        view.findViewById(R.id.labelForecastSpeed).setOnClickListener(new ActionClickListener2(this, 4));

        ActionClickListener2 infoClickListener = new ActionClickListener2(this, 5);
        int[] infoViewIds = new int[]{
                R.id.questionLabelAurora, R.id.iconCurrentWeather,
                R.id.iconForecastWeather, R.id.textWindDirection,
                R.id.textWindPressure, R.id.textTempC,
                R.id.textTempF
        };
        // One shared listener serves all seven views. Each view is made focusable, and the two
        // weather icons also get a content description.
        for (int infoViewId : infoViewIds) {
            view.findViewById(infoViewId).setOnClickListener(infoClickListener);
            view.findViewById(infoViewId).setFocusable(true);
            if (infoViewId == R.id.iconCurrentWeather || infoViewId == R.id.iconForecastWeather) {
                view.findViewById(infoViewId).setContentDescription(getString(R.string.lastUpdated));
            }
        }

        // Gauge views
        speedGauge = view.findViewById(R.id.speedGauge);
        densityGauge = view.findViewById(R.id.densityGauge);
        thirdGauge = view.findViewById(R.id.tempGauge);
        bzGauge = view.findViewById(R.id.bzGauge);
        tempGauge = view.findViewById(R.id.xrayGauge);

        // Text views
        kpNowView = view.findViewById(R.id.textCurrentKp);
        kpForecastView = view.findViewById(R.id.textForecastKp);
        speedView = view.findViewById(R.id.textNowSpeed);
        densityView = view.findViewById(R.id.textNowDensity);
        temperatureView = view.findViewById(R.id.textNowTemp);
        windView = view.findViewById(R.id.textNowWind);
        humidityView = view.findViewById(R.id.textNowHumidity);
        tempCelsiusView = view.findViewById(R.id.textTempC);
        tempFahrenheitView = view.findViewById(R.id.textTempF);
        windDirectionView = view.findViewById(R.id.textWindDirection);
        pressureView = view.findViewById(R.id.textWindPressure);
        cloudView = view.findViewById(R.id.textWXNow);
        visibilityView = view.findViewById(R.id.textWXVisibility);
        dewPointView = view.findViewById(R.id.textWXDewPoint);
        uvView = view.findViewById(R.id.textWXUV);
        kpLabelView = view.findViewById(R.id.textNowKp);
        kpValueView = view.findViewById(R.id.textForecastKpValue);
        solarWindView = view.findViewById(R.id.textSolarWind);
        TextView currentIconView = view.findViewById(R.id.iconCurrentWeather);
        TextView forecastIconView = view.findViewById(R.id.iconForecastWeather);
        TextView tempLabel = view.findViewById(R.id.labelTemp);
        TextView windLabel = view.findViewById(R.id.labelWind);
        TextView pressureLabel = view.findViewById(R.id.labelPressure);
        TextView uvLabel = view.findViewById(R.id.iconCurrentWeather1);
        TextView cloudLabel = view.findViewById(R.id.labelCloud);

        // Each view gets its own DetailClickListener index, from 0 to 15.
        kpNowView.setOnClickListener(new DetailClickListener(this, 7));
        tempLabel.setOnClickListener(new DetailClickListener(this, 8));
        kpForecastView.setOnClickListener(new DetailClickListener(this, 9));
        windLabel.setOnClickListener(new DetailClickListener(this, 10));
        speedGauge.setOnClickListener(new DetailClickListener(this, 11));
        densityGauge.setOnClickListener(new DetailClickListener(this, 12));
        bzGauge.setOnClickListener(new DetailClickListener(this, 13));
        tempGauge.setOnClickListener(new DetailClickListener(this, 14));
        kpLabelView.setOnClickListener(new DetailClickListener(this, 15));
        kpValueView.setOnClickListener(new DetailClickListener(this, 0));
        pressureLabel.setOnClickListener(new DetailClickListener(this, 1));
        visibilityView.setOnClickListener(new DetailClickListener(this, 2));
        cloudView.setOnClickListener(new DetailClickListener(this, 3));
        cloudLabel.setOnClickListener(new DetailClickListener(this, 4));
        humidityView.setOnClickListener(new DetailClickListener(this, 5));
        uvLabel.setOnClickListener(new DetailClickListener(this, 6));

        // Initialize gauges
        SpeedView[] gauges = {speedGauge, densityGauge, thirdGauge, tempGauge, bzGauge};
        // Every gauge has tremble turned off and gets a layout listener that sizes its speed text.
        for (SpeedView gauge : gauges) {
            gauge.setWithTremble(false);
            gauge.addOnLayoutChangeListener(new SpeedTextSizeListener(this, gauge));
        }

        // Speed gauge
        speedGauge.setMaxSpeed(800);
        // Sections are fractions of the maximum, so with 800 the bands end at 400, 680 and 792.
        speedGauge.clearSections();
        Section[] speedSections = new Section[3];
        speedSections[0] = new Section(0.0f, 0.5f, 0xFF00FF00);
        speedSections[1] = new Section(0.5f, 0.85f, 0xFFFFFF00);
        speedSections[2] = new Section(0.85f, 0.99f, 0xFFFF0000);
        speedGauge.addSections(Arrays.asList(speedSections));

        // Temperature gauge
        tempGauge.setMaxSpeed(10);
        // With a maximum of 10, the bands end at 6, 8.5 and 9.9.
        tempGauge.clearSections();
        Section[] tempSections = new Section[3];
        tempSections[0] = new Section(0.0f, 0.6f, 0xFF00FF00);
        tempSections[1] = new Section(0.6f, 0.85f, 0xFFFFFF00);
        tempSections[2] = new Section(0.85f, 0.99f, 0xFFFF0000);
        tempGauge.addSections(Arrays.asList(tempSections));

        // Density gauge
        densityGauge.clearSections();
        // No maximum is set here, so the density gauge keeps its existing one.
        Section[] densitySections = new Section[3];
        densitySections[0] = new Section(0.0f, 0.3f, 0xFF00FF00);
        densitySections[1] = new Section(0.3f, 0.5f, 0xFFFFFF00);
        densitySections[2] = new Section(0.5f, 0.99f, 0xFFFF0000);
        densityGauge.addSections(Arrays.asList(densitySections));

        // Third gauge
        thirdGauge.clearSections();
        // thirdGauge is left with no sections.
        bzGauge.clearSections();

        // Bz gauge
        Section[] bzSections = new Section[3];
        bzSections[0] = new Section(0.0f, 0.5f, 0xFF00FF00);
        bzSections[1] = new Section(0.5f, 0.85f, 0xFFFFFF00);
        bzSections[2] = new Section(0.85f, 0.99f, 0xFFFF0000);
        bzGauge.addSections(Arrays.asList(bzSections));

        // These are the same views as the local currentIconView and forecastIconView read above.
        currentWeatherIcon = view.findViewById(R.id.iconCurrentWeather);
        forecastWeatherIcon = view.findViewById(R.id.iconForecastWeather);
        // The local named iconCurrentWeather1 is bound to R.id.labelCloud, while solarIconView
        // gets R.id.iconCurrentWeather1.
        TextView iconCurrentWeather1 = view.findViewById(R.id.labelCloud);
        solarIconView = view.findViewById(R.id.iconCurrentWeather1);
        solarIconView2 = view.findViewById(R.id.iconCurrentWeather2);

        currentWeatherIcon.setTypeface(MainActivity.weatherIconFont);
        forecastWeatherIcon.setTypeface(MainActivity.weatherIconFont);
        iconCurrentWeather1.setTypeface(MainActivity.weatherIconFont);
        iconCurrentWeather1.setText(R.string.clouds);
        solarIconView.setTypeface(MainActivity.weatherIconFont);
        solarIconView2.setTypeface(MainActivity.weatherIconFont);
        cloudView.setTypeface(MainActivity.weatherIconFont);
        cloudView.setText(R.string.visibility);
        visibilityView.setTypeface(MainActivity.weatherIconFont);
        visibilityView.setText(R.string.dewPoint);
        dewPointView.setTypeface(MainActivity.weatherIconFont);
        dewPointView.setText(R.string.uv);
        uvView.setTypeface(MainActivity.weatherIconFont);
        uvView.setText(R.string.noaa);

        AppPrefs prefHelper = AppPrefs.getInstance(requireContext());
        // Restore the last cached solar wind readings, if any
        ParamsPair cached = null;
        // A missing or unparsable cache throws or returns null and leaves cachedSolarWind null, so
        // the gauges stay unchanged.
        try {
            cached = SolarWindParser.parse(AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).getString("solar_wind_cache", null));
        } catch (Exception e) {
        }
        cachedSolarWind = cached;

        RadioGroup swGroup = view.findViewById(R.id.swGroup);
        // The button is checked before the listener is attached, so this initial check does not
        // trigger it.
        swGroup.check(AppPrefs.appContext.getSharedPreferences("FCMSharedPref", 0).getBoolean("solar_wind_future", false) ? R.id.rbToday : R.id.rbYesterday);
        swGroup.setOnCheckedChangeListener(new RadioCheckListener(this, prefHelper));

        // Runs after the cached readings are restored so the gauges and labels show them.
        updateGauges();

        view.findViewById(R.id.refreshBtn).setOnClickListener(new ActionClickListener2(this, 6));

        // The controller is created before refresh because refresh forwards to it.
        auroraController = new HourlyForecastController(view);
        refresh(false);
    }

}
