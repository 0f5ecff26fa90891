package com.dorvitra.app.ui.tools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;

/**
 * A ruler strip with tick marks and number labels, scaled from the screen DPI.
 * Switches between cm and inch graduations at runtime.
 */
public class RulerView extends View {

    public static final int UNIT_CM = 0;
    public static final int UNIT_INCH = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Current graduation unit. */
    private int unit = UNIT_CM;

    /** Pixels per unit for the current unit (cm or inch). */
    private float pxPerUnit;

    private final DisplayMetrics metrics;

    public RulerView(Context context) { this(context, null); }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = getResources().getDisplayMetrics();
        paint.setStrokeWidth(dp(1.4f));
        computeScale();
    }

    /** Switches graduations between cm and inch. */
    public void setUnit(int u) {
        unit = u;
        computeScale();
        invalidate();
    }

    /** Derives pixels-per-unit from the screen DPI. */
    private void computeScale() {
        float dpiX = metrics.xdpi;
        if (dpiX <= 0 || Float.isNaN(dpiX)) {
            dpiX = metrics.densityDpi;
        }
        pxPerUnit = (unit == UNIT_CM) ? (dpiX / 2.54f) : dpiX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        float base = dp(6);            // baseline y
        float majorTop = dp(46);       // every full unit (length)
        float halfTop = dp(30);        // half unit
        float minorTop = dp(18);       // smallest graduation

        int tick = ContextCompat.getColor(getContext(), R.color.app_text_primary);
        paint.setColor(tick);
        paint.setTextSize(sp(12));
        paint.setStyle(Paint.Style.STROKE);

        // Baseline.
        canvas.drawLine(0, base, w, base, paint);

        if (unit == UNIT_CM) {
            // Minor marks every 0.1 cm, half every 0.5 cm, labels every whole cm.
            float step = pxPerUnit / 10f;
            int maxTick = (int) (w / step);
            for (int i = 0; i <= maxTick; i++) {
                float x = i * step;
                float len = (i % 10 == 0) ? majorTop : (i % 5 == 0) ? halfTop : minorTop;
                paint.setStrokeWidth((i % 10 == 0) ? dp(1.6f) : dp(1.0f));
                canvas.drawLine(x, base, x, base + len, paint);
                if (i % 10 == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(String.valueOf(i / 10), x + dp(4), base + len + sp(13), paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
            }
        } else {
            // Inches with sixteenth graduations.
            float step = pxPerUnit / 16f;
            int maxTick = (int) (w / step);
            for (int i = 0; i <= maxTick; i++) {
                float x = i * step;
                float len;
                if (i % 16 == 0) len = majorTop;
                else if (i % 8 == 0) len = halfTop;
                else if (i % 4 == 0) len = dp(24);
                else len = minorTop;
                paint.setStrokeWidth((i % 16 == 0) ? dp(1.6f) : dp(1.0f));
                canvas.drawLine(x, base, x, base + len, paint);
                if (i % 16 == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(String.valueOf(i / 16), x + dp(4), base + len + sp(13), paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
            }
        }
    }

    private float dp(float v) {
        return v * metrics.density;
    }

    private float sp(float v) {
        return v * metrics.scaledDensity;
    }
}
