/*
 * Holds the views of one station row, found once by id, and attaches the row's tap and long-press
 * listeners. Those listeners get back to the adapter, and through it the fragment, via the adapter
 * field.
 */
package app.aurora;

import com.welvabex.auroraalerts.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.DismissListener;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView dayText;
    public final TextView detailText;
    public final TextView valueText;
    public final TextView extraText;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView iconView;
    public final StationAdapter adapter;

    public ItemViewHolder(final StationAdapter adapter, final View itemView) {
        super(itemView);
        this.adapter = adapter;
        dayText = itemView.findViewById(R.id.dayText);
        titleText = itemView.findViewById(R.id.titleText);
        subtitleText = itemView.findViewById(R.id.subtitleText);
        valueText = itemView.findViewById(R.id.valueText);
        iconView = itemView.findViewById(R.id.iconView);
        detailText = itemView.findViewById(R.id.detailText);
        extraText = itemView.findViewById(R.id.extraText);
        itemView.setOnClickListener(new DismissListener(this, 8));
        // The long-press listener gets the holder, not a position, and reads the adapter position
        // when the press happens, so a row that has moved acts on its current place.
        itemView.setOnLongClickListener(new ItemLongClickListener(this));
    }
}
