package com.dorvitra.app.ui.tools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;

/**
 * Two draggable reference lines on screen. The gap between them is the
 * measurement. {@link #onTouchEvent} tracks a finger and moves the nearer line.
 */
public class ArOverlayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Y-coordinates of the two reference lines. */
    private float topY;
    private float bottomY;

    /** Which line the current drag gesture is moving (0 = none,1 = top,2 = bottom). */
    private int dragging = 0;

    public ArOverlayView(Context context) { this(context, null); }

    public ArOverlayView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Place the initial reference lines at 40% and 70% of the view height.
        if (topY == 0f && bottomY == 0f) {
            topY = h * 0.4f;
            bottomY = h * 0.7f;
        }
    }

    /** @return the current gap between the two reference lines, in pixels. */
    public float getGapPixels() {
        return Math.abs(bottomY - topY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int accent = ContextCompat.getColor(getContext(), R.color.brand_blue);
        int contrast = ContextCompat.getColor(getContext(), R.color.white);
        drawLine(canvas, topY, w, accent, contrast);
        drawLine(canvas, bottomY, w, accent, contrast);
    }

    /** Draws one full-width reference line with double-stroke halo for contrast. */
    private void drawLine(Canvas c, float y, int w, int accent, int contrast) {
        // Contrast halo under the accent line.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2) * 2f);
        paint.setColor(contrast);
        c.drawLine(0, y, w, y, paint);

        paint.setStrokeWidth(dp(2));
        paint.setColor(accent);
        c.drawLine(0, y, w, y, paint);

        // Solid knob on the right edge.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        c.drawCircle(w - dp(20), y, dp(9), paint);
        paint.setColor(contrast);
        c.drawCircle(w - dp(20), y, dp(3.5f), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Pick the line closer to the finger as the one to move.
                float dTop = Math.abs(y - topY);
                float dBot = Math.abs(y - bottomY);
                dragging = (dTop <= dBot) ? 1 : 2;
                moveTo(y);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float y) {
        float min = dp(24);
        float max = getHeight() - dp(24);
        if (y < min) y = min;
        if (y > max) y = max;
        if (dragging == 1) {
            topY = y;
        } else if (dragging == 2) {
            bottomY = y;
        }
        invalidate();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
