/*
 * Handles a long press on a list row by asking for confirmation before deleting the saved location
 * at that row's position.
 */
package app.aurora;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final ItemViewHolder holder;

    public ItemLongClickListener(final ItemViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(final View view) {
        final ItemViewHolder holder = this.holder;
        final int position = holder.getAdapterPosition();
        // Refuses position 0 and NO_POSITION (-1) and returns false, so the press is not consumed.
        if (position <= 0) {
            return false;
        }
        final AlertsFragment fragment = holder.adapter.fragment;
        // Only entries inside the list are offered, and only while the list is not locked.
        if (position < fragment.items.size() && !InteractionLock.isLocked()) {
            // Called before the static getLocations is read.
            AppPrefs.getInstance(fragment.requireContext());
            // A copy of the entry is handed to the delete listener; element 2 is shown as the
            // dialog message.
            final String[] entry = AppPrefs.getLocations()[position].clone();
            final Context appContext = fragment.requireContext().getApplicationContext();
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            builder.setTitle(2131951865);
            builder.setMessage(entry[2]);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(2131951864, new DeleteEntryListener(fragment, appContext, entry, position));
            builder.create().show();
        }
        // Returns true for any row after the first, even if no dialog opened.
        return true;
    }
}
