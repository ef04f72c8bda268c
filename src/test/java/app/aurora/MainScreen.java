package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;

import com.welvabex.auroraalerts.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The main screen as a user meets it in the job tests: a fresh app process pointed at the stand-in
 * server, MainActivity started, the looper idled while the fetches answer.
 */
final class MainScreen {
    final MainActivity activity;

    private MainScreen(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts MainActivity against the stand-in; the preferences are those of a new install. */
    static MainScreen start() throws Exception {
        newProcess();
        return launch();
    }

    /** A new process: no AppPrefs left from an earlier test's application. */
    static SharedPreferences newProcess() {
        AppPrefs.instance = null;
        AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        return AppPrefs.getPrefs();
    }

    /** Starts MainActivity against the stand-in, with the preferences as they are. */
    static MainScreen launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return new MainScreen(activity);
    }

    /** The location prompt MainActivity shows at the first start. */
    Intent takeLocationPrompt() {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.getAction());
        assertEquals(123, prompt.requestCode);
        assertEquals(prompt.intent, shadowOf(activity).getNextStartedActivity());
        return prompt.intent;
    }

    /** Taps the title of the next page in the Aurora tab's strip. */
    void tapNextPageTitle() {
        ViewGroup pager = activity.pager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof PagerTabStrip) {
                // The strip's children are the previous, current and next titles.
                View next = ((ViewGroup) pager.getChildAt(i)).getChildAt(2);
                assertTrue(next.performClick());
                idleFor(40, () -> false, 20);
                return;
            }
        }
        throw new AssertionError("no page titles");
    }

    /** The texts shown in view and its visible children. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Idles the main looper until done, giving the background fetches time to answer. */
    static void idleFor(int seconds, BooleanSupplier done) {
        idleFor(seconds * 20, done, 50);
    }

    private static void idleFor(int rounds, BooleanSupplier done, long sleepMillis) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(sleepMillis));
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
