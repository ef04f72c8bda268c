/*
 * Binds the saved locations to a RecyclerView, one WidgetLocation per row taken from items. Each
 * bind highlights the row whose position matches the selected index in AppPrefs. It shows a
 * country flag plus a city and region split from the name. Kp and cloud values come from
 * ForecastLoader and are shown as a dash when the location is inactive or the data is stale.
 */
package app.aurora;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvabex.auroraalerts.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StationAdapter extends RecyclerView.Adapter {

    /**
     * Starts as an empty list, so getItemCount returns 0 before data is assigned.
     */
    public List items = Collections.emptyList();
    public final ForecastLoader predictor;
    public final AlertsFragment fragment;

    public StationAdapter(ForecastLoader predictor, AlertsFragment fragment) {
        this.predictor = predictor;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder row = (ItemViewHolder) holder;
        Context context = row.itemView.getContext();
        WidgetLocation location = (WidgetLocation) items.get(position);

        // getInstance is called before each static AppPrefs read below.
        AppPrefs.getInstance(context);

        // The selection is stored as a list index, so it follows the position rather than the
        // location itself.
        boolean selected = position == AppPrefs.getSelectedLocation();
        row.itemView.setBackgroundResource(selected ? R.drawable.selected_location_bg : 0);
        row.itemView.setSelected(selected);
        // Inactive rows are dimmed to 65% unless selected.
        row.itemView.setAlpha(selected || location.active ? 1F : 0.65F);

        String country = CountryLookup.lookupName(context, location);
        row.dayText.setText(CountryCodes.toFlagEmoji(country));
        CountryLookup.requestLookup(context, location);

        // Strips a trailing "(gps)" in any letter case. "Oslo, Norway (GPS)" becomes "Oslo,
        // Norway", so separator is 4 and the title is "Oslo". "69.6, 18.9" matches the coordinate
        // pattern, so separator is -1, the whole string is the title and the region subtitle is
        // empty.
        String fallbackName = location.name.replaceAll("(?i)\\s*\\(gps\\)\\s*$", "").trim();
        // Plain coordinates are not split into city and region
        int separator = fallbackName.matches("-?\\d+(?:\\.\\d+)?,\\s*-?\\d+(?:\\.\\d+)?")
                ? -1
                : fallbackName.indexOf(',');
        String city = separator > 0 ? fallbackName.substring(0, separator).trim() : fallbackName;
        row.titleText.setText(city);

        boolean gps = location.gps;
        String subtitle = country;
        // Without a country, the subtitle is the text after the last comma, for example "Norway".
        // With a country, rows that are not GPS show its display name in the resolver locale,
        // while GPS rows keep the raw value.
        if (subtitle == null) {
            subtitle = separator > 0 ? fallbackName.substring(fallbackName.lastIndexOf(',') + 1).trim() : "";
        } else if (!gps) {
            subtitle = new Locale("", country).getDisplayCountry(PlaceNameResolver.getLocale(context));
        }

        row.subtitleText.setText(subtitle);
        // 0 and 8 are View.VISIBLE and View.GONE. The GPS marker shows only on GPS rows, and the
        // icon only on the selected row.
        row.valueText.setVisibility(gps ? 0 : 8);
        row.iconView.setVisibility(selected ? 0 : 8);

        ForecastData results = predictor.forecastFor(location);
        long now = System.currentTimeMillis();
        AppPrefs.getInstance(context);

        // The second ovation setting chooses between the overhead and horizon values.
        boolean overhead = "overhead".equals(AppPrefs.getOvationSettings()[1]);
        // -1 marks no value: the location is inactive or the data is stale at the current time.
        int kp = location.active && !ForecastData.isStale(results.probabilityAt, now)
                ? (overhead ? results.overhead : results.horizon)
                : -1;
        int clouds = location.active && !ForecastData.isStale(results.cloudsAt, now) ? results.clouds : -1;

        String kpText = kp < 0 ? "—" : context.getString(R.string.kp_format, kp);
        row.detailText.setText(kpText);
        row.detailText.setTextColor(kp < 0 ? 0xFF9BB2C6 : AuroraWidgetHelper.percentToColor(kp));

        String cloudText = clouds < 0 ? "—" : context.getString(R.string.kp_format, clouds);
        row.extraText.setText(cloudText);
        row.extraText.setTextColor(clouds < 0 ? 0xFF9BB2C6 : Color.rgb(241, 245, 250));

        // The spoken label joins the Kp title with its newline replaced by a space, the mode name
        // and the displayed value.
        row.detailText.setContentDescription(context.getString(R.string.widget_kp).replace('\n', ' ')
                + ", " + context.getString(overhead ? R.string.kp_mode_overhead_short : R.string.kp_mode_horizon_short)
                + ", " + row.detailText.getText());
        row.extraText.setContentDescription(context.getString(R.string.widget_clouds) + ", " + row.extraText.getText());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(this,
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false));
    }
}
