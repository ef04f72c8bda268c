package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlelia.leku.LocationPickerActivity;
import com.welvabex.auroraalerts.AgainstStandIn;
import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** My locations (forecasts, delete, pick a place for the dashboard) and adding a place (free quota). */
@RunWith(RobolectricTestRunner.class)
public class LocationsJobTest extends AgainstStandIn {
    private MainScreen screen;

    private Fragment shown() {
        return screen.activity.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    /** From the dashboard's locations button to My locations, laid out. */
    private RecyclerView openMyLocations() {
        screen.takeLocationPrompt();
        assertTrue(screen.activity.dashboard().requireView().findViewById(R.id.menuButton).performClick());
        MainScreen.idleFor(5, () -> shown() instanceof AlertsFragment && shown().getView() != null);
        assertEquals(View.GONE, screen.activity.pager.getVisibility());
        return laidOut();
    }

    private RecyclerView laidOut() {
        RecyclerView list = shown().requireView().findViewById(R.id.station_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    @Test
    public void plusAddsThePickedPlaceUntilTheFreeLimitThenShowsTheLimitDialog() throws Exception {
        MainScreen.newProcess().edit().putString("locations",
                "0;0;GPS location|61.5;11;Place 1|62.5;12;Place 2|63.5;13;Place 3|").commit();
        screen = MainScreen.launch();
        openMyLocations();

        // '+': the free quota has room, so the picker opens; the user picks Abisko.
        shown().requireView().findViewById(R.id.add_location_button).performClick();
        ShadowActivity main = shadowOf(screen.activity);
        MainScreen.idleFor(10, () -> main.peekNextStartedActivityForResult() != null);
        assertTrue(shown() instanceof LocationSetupFragment);
        Intent request = main.getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, request).setup().get();
        picker.latitudeField.setText("68.35");
        picker.longitudeField.setText("18.83");
        picker.nameField.setText("Abisko");
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        main.receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Saved in the stored format, and My locations is back with the new row.
        MainScreen.idleFor(10, () -> shown() instanceof AlertsFragment && shown().getView() != null);
        assertEquals("0.0;0.0;GPS location|61.5;11.0;Place 1|62.5;12.0;Place 2|63.5;13.0;Place 3|68.35;18.83;Abisko|",
                AppPrefs.getPrefs().getString("locations", null));
        RecyclerView list = laidOut();
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(MainScreen.texts(list).contains("Abisko"));

        // A fifth place fills the free quota of 5; the next '+' shows the limit dialog.
        shown().requireView().findViewById(R.id.add_location_button).performClick();
        MainScreen.idleFor(10, () -> main.peekNextStartedActivityForResult() != null);
        request = main.getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putExtra("latitude", 78.22).putExtra("longitude", 15.65).putExtra("location_address", "Longyearbyen");
        main.receiveResult(request, Activity.RESULT_OK, picked);
        MainScreen.idleFor(10, () -> shown() instanceof AlertsFragment && shown().getView() != null);
        shown().requireView().findViewById(R.id.add_location_button).performClick();
        MainScreen.idleFor(10, () -> screen.activity.getSupportFragmentManager().findFragmentByTag("location-quota") != null);
        assertNull(main.getNextStartedActivityForResult());
        DialogFragment limit = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("location-quota");
        View content = limit.requireDialog().getWindow().getDecorView();
        assertTrue(MainScreen.texts(content).contains(screen.activity.getString(R.string.free_location_limit_title)));

        // Its Pro button opens the paywall for the location limit.
        findByText(content, screen.activity.getString(R.string.free_location_limit_get_pro)).performClick();
        Intent paywall = main.getNextStartedActivity();
        assertEquals(ProPaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("locations", paywall.getStringExtra("paywall_source"));
        assertEquals("location_limit", paywall.getStringExtra("paywall_entry"));
    }

    @Test
    public void listShowsForecastsDeletesOnLongPressAndARowLeadsBackToTheDashboard() throws Exception {
        // A registered install: the selection is sent to the backend under its push token.
        MainScreen.newProcess().edit().putString("locations", "0;0;GPS location|69.65;18.96;Tromso, Norway|64.14;-21.94;Reykjavik|")
                .putInt("selected_location", 0).putString("tagtoken", "token-j9").commit();
        long now = System.currentTimeMillis();
        RuntimeEnvironment.getApplication().getSharedPreferences("LocationForecasts", Context.MODE_PRIVATE).edit()
                .putString("cache.69.6500,18.9600", "{\"overhead\":12,\"horizon\":35,\"clouds\":80,\"probabilityAt\":" + now
                        + ",\"cloudsAt\":" + now + "}").commit();
        screen = MainScreen.launch();
        RecyclerView list = openMyLocations();

        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder tromso = list.findViewHolderForAdapterPosition(1);
        assertEquals("Tromso", ((TextView) tromso.itemView.findViewById(R.id.titleText)).getText().toString());
        assertEquals("80%", ((TextView) tromso.itemView.findViewById(R.id.extraText)).getText().toString());

        // Long press on Reykjavik, confirm: the row is gone from the stored list.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocationStore.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        MainScreen.idleFor(5, () -> list.getAdapter().getItemCount() == 2);
        assertEquals("0.0;0.0;GPS location|69.65;18.96;Tromso, Norway|", AppPrefs.getPrefs().getString("locations", null));

        // A tap on Tromso selects it; once the selection is sent, the dashboard shows it.
        laidOut().findViewHolderForAdapterPosition(1).itemView.performClick();
        MainScreen.idleFor(10, () -> screen.activity.pager.getVisibility() == View.VISIBLE);
        assertEquals(1, AppPrefs.getSelectedLocation());
        assertNull(shown());
        assertEquals(0, screen.activity.pager.getCurrentItem());
        AuroraFragment dashboard = screen.activity.dashboard();
        assertTrue(dashboard.requireView().isShown());
        assertTrue(MainScreen.texts(dashboard.requireView()).contains("Tromso"));
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
