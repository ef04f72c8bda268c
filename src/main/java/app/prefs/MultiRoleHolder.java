/*
 * Wraps one untyped delegate whose runtime type depends on how the holder was built. It can be a
 * ContentInfo or its Builder, a HashSet of items, a String array of labels, an HTTP client for
 * fetching solar-wind data, or a worker that receives ForecastSource callbacks. Each method casts
 * delegate to the type it needs, so calling a method meant for another role throws
 * ClassCastException. toString reads kind to print value 20 as a wrapped ContentInfo.
 */
package app.prefs;

import app.aurora.AppUtils;
import app.aurora.NumberParser;
import app.aurora.ForecastSource;
import app.aurora.MeasurementLoader;
import app.aurora.ParamsPair;
import app.aurora.Session;
import app.aurora.WindSampleParams;

import app.dispatch.HttpClient;

import android.content.ClipData;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.ContentInfo;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.welvabex.auroraalerts.AppEventsWorker;
import com.google.android.gms.location.LocationResult;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.Set;

/**
 * Multi-role holder that implements various interfaces.
 */
public class MultiRoleHolder implements ForecastSource {
    /**
     * Untyped payload. Its runtime type must match whatever method is called on this holder.
     */
    public Object delegate;
    public final int kind;

    public static volatile MultiRoleHolder sharedInstance;

    public MultiRoleHolder(ContentInfo contentInfo) {
        this.kind = 20;
        // The getClass call acts as a null check, so a null contentInfo throws
        // NullPointerException here rather than later.
        contentInfo.getClass();
        this.delegate = contentInfo;
    }

    public MultiRoleHolder(ClipData clipData, int source) {
        this.kind = 19;
        // Holds a mutable builder, so only the setter methods below work on this holder.
        this.delegate = new ContentInfo.Builder(clipData, source);
    }

    public MultiRoleHolder(List list, List otherList) {
        this.kind = 5;
        // Stores the first list, which must be an AbstractCollection, or the cast throws.
        this.delegate = (AbstractCollection) list;
    }

    public MultiRoleHolder(int kind, boolean flag) {
        // delegate stays null here and must be assigned through the public field before any method
        // that casts it.
        this.kind = kind;
    }

    public MultiRoleHolder(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public Set getUnmodifiableItems() {
        // Wraps the set while holding its lock; the returned unmodifiable view still reads the
        // live set afterwards.
        synchronized ((HashSet) delegate) {
            return Collections.unmodifiableSet((HashSet) delegate);
        }
    }

    public String getLabel(float value) {
        // Looks up the label at the given index; empty when out of range or unset.
        String[] labels = (String[]) delegate;

        // Rejects NaN, infinities, negatives and values at or past the array length. Fractions
        // truncate, so 2.7 reads index 2, and a null entry also yields "".
        if (!Float.isNaN(value) && !Float.isInfinite(value) && (value >= 0) && (value < labels.length)) {
            String label = labels[(int) value];
            if (label != null) {
                return label;
            }
        }

        return "";
    }

    public ParamsPair fetchSolarWindData(long timestamp, boolean skipPropagated) throws InterruptedException {
        // Tries up to three sources in order, and the first that returns wins. These are the
        // propagated one-hour JSON feed (skipped when skipPropagated is true), the ACE SWEPAM text
        // feed, and a plain text fetch through the HTTP client delegate.
        if (!skipPropagated) {
            try {
                return (ParamsPair) AppUtils.fetchFromMirrors("https://services.swpc.noaa.gov/products/geospace/propagated-solar-wind-1-hour.json", new MeasurementLoader(this, timestamp, 0));
            } catch (Exception e) {
                // If a failure happens while the thread's interrupt flag is set, it becomes
                // InterruptedException, so cancelling stops the fallback chain. Any other failure
                // falls through to the next source.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Cancelled");
                }
            }
        }

        try {
            return (ParamsPair) AppUtils.fetchFromMirrors("https://services.swpc.noaa.gov/text/ace-swepam.txt", new MeasurementLoader(this, timestamp, 1));
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Cancelled");
            }
        }

        // This last source has no catch, so fetch or parse errors reach the caller.
        String responseBody = ((HttpClient) delegate).fetchText("https://mirror.example/ace.txt");
        String[] measurements = NumberParser.splitResponseFields(8, responseBody);
        double[] doubleMeasurements = new double[8];

        for (int index = 0; index < 8; index++) {
            // Double.parseDouble throws NumberFormatException if any of the eight fields is not
            // numeric.
            doubleMeasurements[index] = Double.parseDouble(measurements[index]);
        }

        // Fields 4 to 7 build the first sample and fields 0 to 3 the second. Each sample passes
        // its fields in the order first, third, second, fourth (for example 4, 6, 5, 7), with zero
        // for both long arguments, and the pair is tagged "ACE".
        return new ParamsPair(
            new WindSampleParams(doubleMeasurements[4], doubleMeasurements[6], doubleMeasurements[5], doubleMeasurements[7], 0L, 0L),
            new WindSampleParams(doubleMeasurements[0], doubleMeasurements[2], doubleMeasurements[1], doubleMeasurements[3], 0L, 0L),
            "ACE"
        );
    }

    public boolean handleResult(int requestCode, int resultCode, Bundle bundle) {
        // Never consumes a result, whatever the codes.
        return false;
    }

    /* InsetsListener implementation */

    public int getSource() {
        // This getter and the next three need a finished ContentInfo as delegate, as the
        // ContentInfo constructor sets.
        return ((ContentInfo) delegate).getSource();
    }

    public int getFlags() {
        return ((ContentInfo) delegate).getFlags();
    }

    public ContentInfo getContentInfo() {
        return (ContentInfo) delegate;
    }

    public ClipData getClip() {
        return ((ContentInfo) delegate).getClip();
    }

    /**
     * This setter and the next two need the builder created by the ClipData constructor.
     */
    public void setFlags(int flags) {
        ((ContentInfo.Builder) delegate).setFlags(flags);
    }

    public void setLinkUri(Uri uri) {
        ((ContentInfo.Builder) delegate).setLinkUri(uri);
    }

    public void setExtras(Bundle bundle) {
        ((ContentInfo.Builder) delegate).setExtras(bundle);
    }

    @Override
    public boolean isReady() {
        // Reports ready once the worker has stopped.
        return ((AppEventsWorker) delegate).isStopped();
    }

    @Override
    public void onDataReady(Session session) {
        ((AppEventsWorker) delegate).cancelToken = session;
        if (((AppEventsWorker) delegate).isStopped()) {
            session.close();
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 20:
                // Kind 20 prints the wrapped ContentInfo inside braces; every other kind uses
                // Object's default form.
                return "ContentInfoCompat{" + ((ContentInfo) delegate) + "}";
            default:
                return super.toString();
        }
    }

}
