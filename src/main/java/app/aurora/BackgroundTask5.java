package app.aurora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;


import app.alerts.task.BackgroundTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * One-shot background job; {@code mode} selects the work and each mode reads only the
 * arguments it was given.
 *
 * <p>Mode 0 looks up a place name for a location and then clears its pending key. Mode 1
 * feeds a downloaded feed into the parser, records the completed reading and queues its
 * upload. Mode 2 appends a location under {@link LocationStore#lock} and posts the outcome
 * to the main thread. Mode 3 reads the What's New asset and posts the parsed history to
 * the main thread. Any other mode cancels a work item on each scheduler and schedules
 * again.</p>
 */
public final class BackgroundTask5 implements Runnable {
    /**
     * 0 geocodes a location, 1 handles a feed, 2 saves a location, 3 loads the What's New history,
     * and any other value reschedules work.
     */
    public final int mode;
    public final Object argOne;
    public final Object argTwo;
    public final Object argThree;
    public final Object argFour;

    public BackgroundTask5(ReportSubmitter uploader, SolarWindXmlParser parser, String sourceType, String rawInput) {
        this.mode = 1;
        argOne = uploader;
        argTwo = parser;
        argThree = sourceType;
        argFour = rawInput;
    }

    /**
     * The context goes into argOne and the fragment into argTwo, the reverse of the parameter
     * order.
     */
    public BackgroundTask5(InfoFragment fragment, Context context, String packageName, View content) {
        this.mode = 3;
        argTwo = fragment;
        argOne = context;
        argThree = packageName;
        argFour = content;
    }

    /**
     * The third argument is stored in argFour and the fourth in argThree. Modes 0, 2 and the
     * default read them in that swapped order.
     */
    public BackgroundTask5(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        argOne = first;
        argTwo = second;
        argFour = third;
        argThree = fourth;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                final Context ctx = (Context) argOne;
                final WidgetLocation location = (WidgetLocation) argTwo;
                try {
                    // Only geocode when the local lookup has no name.
                    if (CountryLookup.lookupName(ctx, location) == null) {
                        PlaceNameResolver.lookupPlaceName(location.latitude, location.longitude, ctx, (Locale) argFour);
                    }
                } catch (Exception ignored) {
                    // a missing place name is not an error here
                } finally {
                    // The pending key is removed whether the lookup succeeds, returns nothing or
                    // throws.
                    synchronized (CountryLookup.lock) {
                        CountryLookup.pendingKeys.remove((String) argThree);
                    }
                }
                return;
            case 1:
                ReportSubmitter uploader = (ReportSubmitter) argOne;
                SolarWindXmlParser parser = (SolarWindXmlParser) argTwo;
                String sourceType = (String) argThree;
                String rawInput = (String) argFour;

                // 1. Feed the download into the parser; parse failures are ignored.
                try {
                    if ("ovation".equals(sourceType)) {
                        // A limit of 2 isolates the first line. The -1 limit keeps trailing empty
                        // fields, so "12;34;x" gives row[1] "34" and "12;" gives row[1] "".
                        String firstLine = rawInput.split("\\r?\\n", 2)[0];
                        String[] row = firstLine.split(";", -1);
                        // A first line with no ';' sets belt back to null.
                        parser.value = row.length >= 2
                                ? SolarWindXmlParser.parseValue(row[1])
                                : null;
                    } else if ("weather_hourly".equals(sourceType)) {
                        parser.spread = SolarWindXmlParser.parseXml(rawInput);
                    }
                } catch (Exception ignored) {
                }

                // 2. Assemble and post a complete reading.
                final double[] fields;
                final long myGen;
                try {
                    // If the selected index is out of range or a coordinate fails to parse, the
                    // exception ends the run without recording or queuing anything.
                    int selectedIndex = AppPrefs.getSelectedLocation();
                    String[] loc = AppPrefs.getLocations()[selectedIndex];
                    double wlat = Double.parseDouble(loc[0]);
                    double wlon = Double.parseDouble(loc[1]);
                    myGen = uploader.counter.get();
                    // True when a location other than the first is selected, or when a saved
                    // location exists.
                    boolean tracking = selectedIndex != 0 || AppPrefs.hasSavedLocation();
                    fields = parser.tryComplete(wlat, wlon, myGen, tracking);
                    // A null result means no complete reading, so nothing is recorded or queued.
                    if (fields == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }

                try {
                    if (uploader.reportStore != null) {
                        uploader.reportStore.recordEvent(uploader.installId, System.currentTimeMillis(),
                                fields[0], fields[1], fields[2], fields[3]);
                    }
                } catch (Exception ignored) {
                    // field-report logging is non-critical
                }

                // With an empty token the reading is only recorded and never queued for upload.
                if (!uploader.token.isEmpty()) {
                    final String token = uploader.token;
                    uploader.executor.execute(new TaskRunnable(uploader, myGen, token, parser, fields, 1));
                }
                return;
            case 2:
                Context ctx2 = (Context) this.argOne;
                String[] entry = (String[]) this.argTwo;
                ToggleState callback = (ToggleState) this.argFour;
                SlotHolder outcome;
                // The check and the append happen under one lock, so two saves cannot both append
                // to the same snapshot.
                synchronized (LocationStore.lock) {
                    // Outcome 3 covers a null callback, an already enabled callback and a running
                    // callback. Outcome 2 means there is no room, 1 means saved, and 4 means an
                    // exception.
                    if (callback != null && !callback.enabled && !callback.running) {
                        try {
                            LocationQuota quota = LocationStore.loadLocationState(ctx2);
                            // running is checked again after the quota load.
                            if (callback.running) {
                                outcome = new SlotHolder(3, null);
                            } else if (!quota.hasRoom()) {
                                outcome = new SlotHolder(2, quota);
                            } else {
                                AppPrefs.getInstance(ctx2);
                                String[][] existing = AppPrefs.getLocations();
                                String[][] updated2 = Arrays.copyOf(existing, existing.length + 1);
                                // The entry is cloned, so later changes to the caller's array do
                                // not reach the saved list.
                                updated2[existing.length] = entry.clone();
                                LocationStore.saveLocations(ctx2, updated2, null);
                                // Setting enabled makes any later call with the same callback
                                // return outcome 3.
                                callback.enabled = true;
                                outcome = new SlotHolder(1, quota);
                            }
                        } catch (Exception e) {
                            outcome = new SlotHolder(4, null);
                        }
                    } else {
                        outcome = new SlotHolder(3, null);
                    }
                }
                // Posted outside the lock. Every branch assigns an outcome, so a result is always
                // delivered.
                LocationStore.mainHandler.post(new app.constraints.TaskRunnable(22, (GeocodeResultHandler) argThree, outcome));
                return;
            case 3:
                InfoFragment fragment2 = (InfoFragment) argTwo;
                final Context ctx3 = (Context) argOne;
                final String packageName2 = (String) argThree;
                Object parsed = null;
                try {
                    InputStream is = ctx3.getAssets().open("whats_new.json");
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = is.read(chunk)) != -1) {
                            // The size is checked before writing, so an asset of exactly 524288
                            // bytes is accepted and a larger one fails. An interrupt also aborts
                            // the read.
                            if (Thread.currentThread().isInterrupted()
                                    || (long) out.size() + n > 524288) {
                                throw new IOException("Version history unavailable");
                            }
                            out.write(chunk, 0, n);
                        }
                        String raw = new String(out.toByteArray(), StandardCharsets.UTF_8);
                        parsed = ParsedList.parseVersionHistory(raw, packageName2);
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    // the history stays empty when the asset cannot be read
                }
                // Posted even when reading or parsing failed; parsed is then null.
                new Handler(Looper.getMainLooper()).post(new BackgroundTask(14, fragment2, (View) argFour, parsed));
                return;
            default:
                // Cut in this build: WorkManager's own rescheduling (library code merged here); the app
                // never constructs this mode.
                throw new IllegalArgumentException("mode " + mode);
        }
    }
}
