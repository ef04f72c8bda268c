package com.fenlelia.leku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for Leku's LocationPickerActivity (com.adevinta.android:leku, vendored in the app as
 * com.fenlelia.leku; the library is not served here). Only what the app calls: Builder(Context),
 * withMapStyle(int), build(). Instead of Leku's Google map with place search, this screen takes a
 * latitude, a longitude and an optional place name, and returns them the way Leku does: RESULT_OK
 * with the double extras "latitude" and "longitude" and the String extra "location_address"
 * (no "address" Address extra). Invalid coordinates are refused on the screen.
 */
public class LocationPickerActivity extends Activity {
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION_ADDRESS = "location_address";
    public static final String MAP_STYLE = "map_style";

    public EditText latitudeField;
    public EditText longitudeField;
    public EditText nameField;

    public static class Builder {
        private final Context context;
        private int mapStyle;

        public Builder(Context context) {
            this.context = context;
        }

        /** Leku applies this raw map-style JSON to its map; the stand-in has no map and keeps it only. */
        public Builder withMapStyle(int mapStyle) {
            this.mapStyle = mapStyle;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, LocationPickerActivity.class);
            if (mapStyle != 0) intent.putExtra(MAP_STYLE, mapStyle);
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        latitudeField = field("Latitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        longitudeField = field("Longitude", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        nameField = field("Place name", InputType.TYPE_CLASS_TEXT);
        root.addView(latitudeField);
        root.addView(longitudeField);
        root.addView(nameField);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> pick());
        root.addView(ok);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        root.addView(cancel);
        setContentView(root);
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        return field;
    }

    /** Returns the entered point; out-of-range or unparsable coordinates are marked and not returned. */
    public final void pick() {
        double latitude = parse(latitudeField, 90d);
        double longitude = parse(longitudeField, 180d);
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return;
        Intent result = new Intent();
        result.putExtra(LATITUDE, latitude);
        result.putExtra(LONGITUDE, longitude);
        String name = nameField.getText().toString().trim();
        if (!name.isEmpty()) result.putExtra(LOCATION_ADDRESS, name);
        setResult(RESULT_OK, result);
        finish();
    }

    private static double parse(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit) return value;
        } catch (NumberFormatException ignored) {
        }
        field.setError("\u2717");
        return Double.NaN;
    }
}
