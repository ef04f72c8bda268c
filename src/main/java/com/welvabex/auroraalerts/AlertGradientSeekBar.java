/*
 * Seek bar that paints itself. It hides the stock thumb, track and background, then draws a
 * rounded track, a green-yellow-red gradient fill up to the progress, a round thumb and optional
 * labelled tick markers taken from a comma-separated styled attribute. Touch handling replaces the
 * stock behaviour: a gesture becomes a drag only once it moves sideways past the touch slop, or on
 * lift. The finger position is then mapped across the track, which is inset 12dp on each side, to
 * a progress value. The listener setter wraps the caller's listener in a SeekBarListener, and
 * onTouchEvent also calls the raw listener directly to start and stop tracking.
 */
package com.welvabex.auroraalerts;

import app.aurora.ResourceIds;
import app.aurora.SeekBarListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public final class AlertGradientSeekBar extends AppCompatSeekBar {
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. One Paint serves every shape, so each drawing step resets
     * the shader or colour before it uses it.
     */
    public final Paint paint = new Paint(1);
    public SeekBar.OnSeekBarChangeListener listener;
    /**
     * Read from styled attribute index 0, default 0. Drawing and touch mapping use it at every API
     * level, even where setMin is not called.
     */
    public final int minProgress;
    public int[] markers = new int[0];
    /**
     * touching covers a gesture from down to up or cancel; dragging is set only once that gesture
     * has turned into a progress drag.
     */
    public boolean touching;
    public float downX;
    public float downY;
    public boolean dragging;
    /** Makes programmatic progress changes reach the listener as user changes (SeekBarListener kind 0). */
    public boolean forceFromUser;

    public AlertGradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.themeAttrs);
        minProgress = a.getInt(0, 0);
        String marks = a.getString(1);
        a.recycle();
        // A null attribute leaves markers empty. Each comma part is trimmed and parsed, so "0,
        // 50,100" gives {0, 50, 100}, and a non-numeric part makes parseInt throw.
        if (marks != null) {
            String[] parts = marks.split(",");
            markers = new int[parts.length];
            for (int k = 0; k < parts.length; k++) {
                markers[k] = Integer.parseInt(parts[k].trim());
            }
        }
        // setMin exists only from API 26, so on older levels the platform minimum stays at its
        // default.
        if (Build.VERSION.SDK_INT >= 26) {
            setMin(minProgress);
        }
        // With the thumb, progress drawable and background cleared, onDraw is the only thing that
        // paints the bar.
        setThumb(null);
        setProgressDrawable(null);
        setBackground(null);
        setPadding(0, 0, 0, 0);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public final synchronized void onDraw(Canvas canvas) {
        float left = dp(12f);
        float right = getWidth() - dp(12f);
        // With no markers the track is centred vertically; with markers it sits 18dp from the top,
        // which leaves room below for ticks and labels.
        float y = markers.length == 0 ? getHeight() / 2f : dp(18f);
        float radius = dp(3f);
        paint.setShader(null);
        paint.setColor(Color.rgb(21, 54, 74));
        canvas.drawRoundRect(left, y - radius, right, y + radius, radius, radius, paint);

        // Progress below minProgress is clamped, and the span is at least 1 so an empty range
        // cannot divide by zero. For example, min 10, max 110 and progress 60 give a fraction of
        // 0.5.
        float clampedProgress = Math.max(minProgress, getProgress());
        float fraction = (clampedProgress - minProgress) / (float) Math.max(1, getMax() - minProgress);
        float progressX = left + (right - left) * Math.max(0f, Math.min(1f, fraction));
        paint.setShader(new LinearGradient(left, 0, right, 0, new int[]{0xFF009B3D, 0xFFFFE000, 0xFFFF2B19}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // The gradient spans the whole track, so its colours stay fixed in place, and the clip
        // reveals only the part left of the thumb.
        canvas.save();
        canvas.clipRect(left, y - radius, progressX, y + radius);
        canvas.drawRoundRect(left, y - radius, right, y + radius, radius, radius, paint);
        canvas.restore();
        paint.setShader(null);
        paint.setColor(0x886F8491);
        canvas.drawCircle(progressX, y, dp(10.5f), paint);
        paint.setColor(0xFF86B5D5);
        paint.setStrokeWidth(dp(0.7f));
        paint.setTextSize(10f * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int marker : markers) {
            // Markers use the same mapping as the thumb but are not clamped, so a value outside
            // the range is drawn beyond the track ends.
            float markerX = left + (marker - minProgress) * (right - left) / (float) Math.max(1, getMax() - minProgress);
            canvas.drawLine(markerX, y + dp(14f), markerX, y + dp(18f), paint);
            canvas.drawText(String.valueOf(marker), markerX, y + dp(29f), paint);
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        listener = onSeekBarChangeListener;
        // Null clears the platform listener, while the raw listener is still kept for the direct
        // start and stop calls in onTouchEvent.
        super.setOnSeekBarChangeListener(onSeekBarChangeListener == null ? null : new SeekBarListener(0, this, onSeekBarChangeListener));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes no events at all.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A mostly vertical move beyond the touch slop leaves the gesture to the parent.
                if (touching && !dragging) {
                    float deltaX = Math.abs(event.getX() - downX);
                    float deltaY = Math.abs(event.getY() - downY);
                    float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (deltaY > touchSlop && deltaY > deltaX) {
                        touching = false;
                        return false;
                    }
                    // Sideways movement still within the slop is consumed without changing
                    // progress.
                    if (deltaX <= touchSlop) return true;
                }
        }
        // An UP with no qualifying move also starts a drag, so a tap jumps progress to the tapped
        // point and is then stopped and clicked below.
        if (touching && !dragging && (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP)) {
            dragging = true;
            // Stops ancestors such as scrolling containers from taking over the gesture while it
            // is a drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            if (listener != null) listener.onStartTrackingTouch(this);
        }
        if (dragging && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            // Maps x onto the inset track and clamps to 0..1. For example, on a 224dp-wide bar a
            // touch at 112dp gives (112-12)/200 = 0.5.
            float fraction = Math.max(0f, Math.min(1f, (event.getX() - dp(12f)) / Math.max(1f, getWidth() - dp(24f))));
            // The drag is the user's, though setProgress is called here: listeners are told fromUser.
            forceFromUser = true;
            setProgress(minProgress + Math.round(fraction * (getMax() - minProgress)));
            forceFromUser = false;
        }
        // Both UP and CANCEL end a drag, but CANCEL skips the progress update above and never
        // clicks.
        if (dragging && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            if (listener != null) listener.onStopTrackingTouch(this);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) super.performClick();
        }
        // Resets even when no drag started, so the next gesture begins fresh.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) touching = false;
        return true;
    }
}
