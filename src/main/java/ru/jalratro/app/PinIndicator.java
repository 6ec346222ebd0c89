package ru.jalratro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * Точки ПИН-кода: по одной на цифру, введённые закрашены. Во время проверки (loading … stop)
 * все точки закрашены акцентом и по ним бежит волна.
 */
final class PinIndicator extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int length, digits;
    private boolean loading;
    private long loadingAt;

    PinIndicator(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setLength(int length) { this.length = length; invalidate(); }
    void setDigits(int digits) { this.digits = digits; invalidate(); }
    void loading() { loading = true; loadingAt = SystemClock.uptimeMillis(); invalidate(); }
    void stop() { loading = false; invalidate(); }
    /** Milliseconds since loading() began. */
    long elapsed() { return SystemClock.uptimeMillis() - loadingAt; }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density, radius = 7 * density, gap = 28 * density;
        float x = (getWidth() - (length - 1) * gap) / 2f, y = getHeight() / 2f;
        p.setStrokeWidth(2 * density);
        for (int i = 0; i < length; i++) {
            boolean filled = loading || i < digits;
            p.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            p.setColor(loading ? AppTheme.accent(getContext()) : filled ? AppTheme.ink(getContext()) : AppTheme.muted(getContext()));
            // the wave: each dot swells in turn, one full pass about every 0.9 s
            float swell = loading ? (float) Math.max(0, Math.sin(elapsed() / 140.0 - i)) * 0.4f : 0;
            canvas.drawCircle(x + i * gap, y, radius * (1 + swell), p);
        }
        if (loading) postInvalidateDelayed(32);
    }
}
