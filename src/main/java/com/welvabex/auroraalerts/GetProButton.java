/*
 * A button with a GradientDrawableRing background. The first instance decodes a drawable into a
 * static bitmap that later instances reuse.
 */
package com.welvabex.auroraalerts;

import app.aurora.GradientDrawableRing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public final class GetProButton extends AppCompatButton {
    public static Bitmap proIcon;

    public GetProButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (proIcon == null) {
            proIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cosmos_24px);
        }

        setBackground(new GradientDrawableRing());
    }
}
