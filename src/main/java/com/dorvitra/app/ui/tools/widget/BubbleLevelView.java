package com.dorvitra.app.ui.tools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;

/**
 * A bull's-eye where a bubble slides from the centre as the tilt changes.
 * {@link #setTilt(float, float)} receives the tilt in degrees on both axes.
 */
public class BubbleLevelView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Tilt in degrees. ±MAX_ANGLE maps to the outer ring. */
    private static final float MAX_ANGLE = 10f;

    private float tiltX = 0f;
    private float tiltY = 0f;

    public BubbleLevelView(Context context) { this(context, null); }

    public BubbleLevelView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Feeds the latest tilt and redraws the bubble. */
    public void setTilt(float x, float y) {
        this.tiltX = x;
        this.tiltY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = Math.min(w, h) / 2f - dp(10);
        if (radius <= 0) return;

        int divider = ContextCompat.getColor(getContext(), R.color.app_divider);
        int hint = ContextCompat.getColor(getContext(), R.color.app_text_hint);
        int surface = ContextCompat.getColor(getContext(), R.color.app_surface);
        int brand = ContextCompat.getColor(getContext(), R.color.brand_blue);
        int ok = ContextCompat.getColor(getContext(), R.color.state_success);

        // Outer glass face.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(surface);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(divider);
        canvas.drawCircle(cx, cy, radius, paint);

        // Concentric guide rings.
        canvas.drawCircle(cx, cy, radius * 0.66f, paint);
        canvas.drawCircle(cx, cy, radius * 0.33f, paint);

        // Crosshair.
        paint.setStrokeWidth(dp(1));
        paint.setColor(divider);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);

        // Centre target ring (where a level bubble should sit).
        float target = radius * 0.12f;
        paint.setStrokeWidth(dp(2));
        paint.setColor(hint);
        canvas.drawCircle(cx, cy, target, paint);

        // Bubble position: tilt → offset from centre, clamped to the face.
        boolean level = Math.abs(tiltX) < 1f && Math.abs(tiltY) < 1f;
        float travel = radius - target - dp(6);
        float ox = clamp(tiltX) / MAX_ANGLE;
        float oy = clamp(tiltY) / MAX_ANGLE;
        // Both axes at their limit would put the bubble off the round face, so the offset is
        // scaled back onto it.
        float len = (float) Math.hypot(ox, oy);
        if (len > 1f) { ox /= len; oy /= len; }
        float bx = cx + ox * travel;
        float by = cy + oy * travel;

        float bubbleR = dp(20);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(level ? ok : brand);
        canvas.drawCircle(bx, by, bubbleR, paint);
        // Bubble border for definition against the face.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(surface);
        canvas.drawCircle(bx, by, bubbleR, paint);
    }

    private float clamp(float v) {
        if (v > MAX_ANGLE) return MAX_ANGLE;
        if (v < -MAX_ANGLE) return -MAX_ANGLE;
        return v;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
