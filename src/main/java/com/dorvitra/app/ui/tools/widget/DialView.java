package com.dorvitra.app.ui.tools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorvitra.app.R;

/**
 * A dial with degree ticks, optional cardinal letters and a needle rotated by
 * {@link #setAngle(float)}.
 */
public class DialView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();

    private float angle = 0f;          // needle rotation in degrees
    private String centerText = "";
    private boolean showCardinals = false;

    public DialView(Context context) { this(context, null); }

    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Rotates the needle by the given degrees. */
    public void setAngle(float degrees) {
        this.angle = degrees;
        invalidate();
    }

    public void setCenterText(String text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    public void setShowCardinals(boolean show) {
        this.showCardinals = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = Math.min(w, h) / 2f - dp(22);
        if (radius <= 0) return;

        int ink = ContextCompat.getColor(getContext(), R.color.brand_blue);
        int text = ContextCompat.getColor(getContext(), R.color.app_text_primary);
        int hint = ContextCompat.getColor(getContext(), R.color.app_text_hint);
        int divider = ContextCompat.getColor(getContext(), R.color.app_divider);

        // Static double ring.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(divider);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(divider);
        canvas.drawCircle(cx, cy, radius - dp(26), paint);

        // Tick marks every 5°, longer and darker every 30°.
        for (int d = 0; d < 360; d += 5) {
            float a = (float) Math.toRadians(d - 90);
            boolean major = d % 30 == 0;
            float inner = radius - dp(major ? 12 : 7);
            float x1 = cx + (float) Math.cos(a) * inner;
            float y1 = cy + (float) Math.sin(a) * inner;
            float x2 = cx + (float) Math.cos(a) * radius;
            float y2 = cy + (float) Math.sin(a) * radius;
            paint.setStrokeWidth(major ? dp(2) : dp(1));
            paint.setColor(major ? text : hint);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        // Cardinal letters inside the tick ring.
        if (showCardinals) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(sp(14));
            paint.setTextSkewX(0);
            String[] labels = {"N", "E", "S", "W"};
            for (int i = 0; i < 4; i++) {
                float a = (float) Math.toRadians(i * 90 - 90);
                float r = radius - dp(38);
                float lx = cx + (float) Math.cos(a) * r;
                float ly = cy + (float) Math.sin(a) * r + sp(5);
                // North is highlighted; others muted.
                paint.setColor(i == 0 ? ink : hint);
                paint.setTextSize(sp(i == 0 ? 16 : 13));
                canvas.drawText(labels[i], lx, ly, paint);
            }
        }

        // Needle, rotated by the current angle around the centre.
        canvas.save();
        canvas.rotate(angle, cx, cy);

        float tip = dp(30);     // distance of the tip inside the outer ring
        float half = dp(9);     // half width of the needle at its base
        float front = dp(14);   // base corners sit below the centre
        needle.reset();
        needle.moveTo(cx, cy - radius + tip);    // tip
        needle.lineTo(cx - half, cy + front);    // left base corner
        needle.lineTo(cx, cy + dp(6));           // notch just below the centre
        needle.lineTo(cx + half, cy + front);    // right base corner
        needle.close();

        // Whole body in one brand colour (filled, no outline).
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ink);
        canvas.drawPath(needle, paint);

        canvas.restore();

        // Centre hub.
        paint.setColor(text);
        canvas.drawCircle(cx, cy, dp(5), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.app_surface));
        canvas.drawCircle(cx, cy, dp(5), paint);

        // Readout text near the bottom of the dial.
        if (centerText.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(text);
            paint.setTextSize(sp(16));
            paint.setFakeBoldText(true);
            canvas.drawText(centerText, cx, cy + radius - dp(6), paint);
            paint.setFakeBoldText(false);
        }
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float sp(float v) {
        return v * getResources().getDisplayMetrics().scaledDensity;
    }
}
