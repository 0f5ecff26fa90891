/*
 * Draws a horizontal spirit level. setTilt stores a signed angle in degrees and requests a redraw.
 * onDraw then centres a rounded tube vertically, marks its middle with a centre line and two guide
 * marks, and places a bubble whose horizontal offset is the tilt, clamped to ±MAX_ANGLE, scaled
 * onto the tube's free half-width. One shared Paint draws every shape, so its style, width and
 * colour are set again before each one.
 */
package com.dorvitra.app.ui.tools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;

/**
 * A long tube with a single bubble that slides along it as the tilt changes.
 */
public class SpiritBarView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    /** Tilt angle in degrees that moves the bubble to the end of the bar. */
    private static final float MAX_ANGLE = 6f;
    private float tilt = 0f;

    public SpiritBarView(Context context) { this(context, null); }

    public SpiritBarView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** @param degrees signed tilt; positive values move the bubble right. */
    public void setTilt(float degrees) {
        this.tilt = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float pad = dp(24);
        // The bar is at most 56dp tall and otherwise leaves 10dp above and below; for example, a
        // view 60dp high gets a 40dp bar.
        float barH = Math.min(dp(56), h - dp(20));
        float top = (h - barH) / 2f;
        barRect.set(pad, top, w - pad, top + barH);

        int divider = ContextCompat.getColor(getContext(), R.color.app_divider);
        int surface = ContextCompat.getColor(getContext(), R.color.app_surface);
        int hint = ContextCompat.getColor(getContext(), R.color.app_text_hint);
        int brand = ContextCompat.getColor(getContext(), R.color.brand_blue);
        int ok = ContextCompat.getColor(getContext(), R.color.state_success);

        // A corner radius of half the height makes both ends of the tube fully round.
        float corner = barH / 2f;

        // Glass tube.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(surface);
        canvas.drawRoundRect(barRect, corner, corner, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(divider);
        canvas.drawRoundRect(barRect, corner, corner, paint);

        // Centre line + two guide marks either side of it.
        float cxBar = barRect.centerX();
        paint.setStrokeWidth(dp(2));
        paint.setColor(hint);
        canvas.drawLine(cxBar, barRect.top + dp(8), cxBar, barRect.bottom - dp(8), paint);
        // With the bubble radius at barH/2 minus 6dp, a centred bubble's edge sits 6dp inside
        // these guide marks.
        float guideOffset = barH * 0.5f;
        paint.setStrokeWidth(dp(2));
        paint.setColor(divider);
        canvas.drawLine(cxBar - guideOffset, barRect.top + dp(12), cxBar - guideOffset, barRect.bottom - dp(12), paint);
        canvas.drawLine(cxBar + guideOffset, barRect.top + dp(12), cxBar + guideOffset, barRect.bottom - dp(12), paint);

        // Bubble position from tilt, clamped to the usable span of the tube.
        boolean level = Math.abs(tilt) < 0.7f;
        float bubR = barH / 2f - dp(6);
        // The free travel leaves a 2dp gap between the bubble and the tube end at full tilt. A
        // tilt of 3 degrees moves the bubble right by half of this.
        float usable = barRect.width() / 2f - bubR - dp(2);
        float bx = cxBar + (clamp(tilt) / MAX_ANGLE) * usable;
        float by = barRect.centerY();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(level ? ok : brand);
        canvas.drawCircle(bx, by, bubR, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(surface);
        canvas.drawCircle(bx, by, bubR, paint);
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
