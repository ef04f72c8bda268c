/*
 * Array adapter whose behaviour is chosen by its constructor. The four-argument constructor sets
 * mode 1, where each item's id is its position and ids are reported stable. The places constructor
 * sets mode 0, which marks the row at the saved selected-location index with the spinner_row
 * background and a different text color.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class ChoiceAdapter extends ArrayAdapter {
    public final int mode;

    public ChoiceAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.mode = 1;
    }

    @Override
    public long getItemId(int position) {
        switch (this.mode) {
            case 1:
                return position;
            default:
                return super.getItemId(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (this.mode) {
            case 0:
                View view = super.getView(position, convertView, parent);
                // The selected index is read on every getView call, so the highlight follows the
                // stored selection whenever rows are redrawn.
                boolean isSelected = position == AppPrefs.getSelectedLocation();
                // Background 0 clears the highlight on recycled rows that were selected before.
                view.setBackgroundResource(isSelected ? R.drawable.spinner_row : 0);
                ((TextView) view).setTextColor(isSelected ? -1 : -2365707);
                return view;
            default:
                return super.getView(position, convertView, parent);
        }
    }

    @Override
    public boolean hasStableIds() {
        switch (this.mode) {
            case 1:
                return true;
            default:
                return super.hasStableIds();
        }
    }

    public ChoiceAdapter(Context context, String[] places, AppPrefs cache) {
        super(context, android.R.layout.simple_list_item_single_choice, places);
        this.mode = 0;
    }
}
