/*
 * Backs a dropdown of place-autocomplete predictions. Rows come from mResultList rather than from
 * ArrayAdapter's own storage, because getCount and getItem read that list directly. Each row's
 * text1 shows the prediction's primary text. The client, bounds and filter are kept in fields, and
 * setBounds replaces the bounds later.
 */
package com.welvabex.auroraalerts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;

import java.util.ArrayList;

public class PlaceAutoCompleteAdapter
        extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private static final String TAG = "PlaceAutocompleteAdapter";
    /**
     * This span applies Typeface.NORMAL, so getView marks the matched primary text with normal
     * style.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.NORMAL);

    private GoogleApiClient mGoogleApiClient;
    private AutocompleteFilter mPlaceFilter;
    private LatLngBounds mBounds;
    /**
     * Starts empty, so the dropdown shows no rows until this list is filled.
     */
    private ArrayList<AutocompletePrediction> mResultList = new ArrayList<AutocompletePrediction>();


    public PlaceAutoCompleteAdapter(Context context,  GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;

    }

    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }


    @Override
    public int getCount() {
        return mResultList.size();
    }


    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the one-line row and sets ArrayAdapter's default text.
        // That text is then replaced with the prediction's styled primary text.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
        textView1.setText(item.getPrimaryText(STYLE_BOLD));
        return row;
    }

}
