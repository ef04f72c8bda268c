package app.aurora;

import android.content.Context;
import android.content.DialogInterface;


import java.util.ArrayList;
import java.util.Arrays;

/**
 * Confirms the delete dialog of a saved location. The row is removed on LocationStore's executor,
 * only if the row at that position is still the one the dialog showed. The selection follows the
 * list: a later row moves up one, and deleting the selected row selects row 0 (GPS) again, which
 * is sent to the server like any selection change.
 */
public final class DeleteEntryListener implements DialogInterface.OnClickListener {
    public final AlertsFragment fragment;
    public final Context appContext;
    public final String[] entry;
    public final int position;

    public DeleteEntryListener(AlertsFragment fragment, Context appContext, String[] entry, int position) {
        this.fragment = fragment;
        this.appContext = appContext;
        this.entry = entry;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LocationStore.executor.execute(() -> {
            boolean deleted = false;
            boolean selectedDeleted = false;
            try {
                synchronized (LocationStore.lock) {
                    AppPrefs.getInstance(appContext);
                    String[][] rows = AppPrefs.getLocations();
                    if (position > 0 && position < rows.length && Arrays.equals(rows[position], entry)) {
                        ArrayList<String[]> kept = new ArrayList<>(Arrays.asList(rows));
                        kept.remove(position);
                        int selected = AppPrefs.getSelectedLocation();
                        selectedDeleted = selected == position;
                        int newSelected = selectedDeleted ? 0 : selected > position ? selected - 1 : selected;
                        LocationStore.saveLocations(appContext, kept.toArray(new String[0][]), newSelected);
                        deleted = true;
                    }
                }
            } catch (RuntimeException e) {
                deleted = false;
            }
            final boolean ok = deleted;
            final boolean reselect = selectedDeleted;
            LocationStore.mainHandler.post(() -> {
                // A row that changed meanwhile is left alone; the list is shown again as stored.
                if (ok && reselect) {
                    AppPrefs.selectLocation(0, null);
                }
                fragment.reloadItems(true);
            });
        });
    }
}
