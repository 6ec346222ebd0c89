/*
 * Draws one of a few simple icons, chosen by a kind string, as rounded strokes on a 24-unit grid
 * scaled to fit the drawable's bounds. The colour is fixed at construction, while setAlpha only
 * stores a factor applied at draw time. An unrecognised kind draws nothing, and bounds must be set
 * before drawing, as SupportScreen.icon does with a 25dp square.
 */
package ru.jalratro.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class UiIcon extends Drawable {
    /**
     * One Paint is reused and fully reconfigured at the start of each draw, because the shield
     * case changes its style and colour partway through.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    private final String kind;
    private final int color;
    private int alpha = 255;

    UiIcon(String kind, int color) {
        this.kind = kind;
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring keeps the translate and scale from leaking into the caller's
        // canvas.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds: a 50px square gives about 2.08px per unit, so the
        // 2-unit stroke is roughly 4.2px wide.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        p.setColor(color);
        // Combines the colour's own alpha with the stored factor: an opaque colour with
        // setAlpha(128) draws at 255*128/255 = 128.
        p.setAlpha(Color.alpha(color) * alpha / 255);
        p.setStrokeWidth(2f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (kind) {
            case "back":
                path.moveTo(15, 4);
                path.lineTo(7, 12);
                path.lineTo(15, 20);
                canvas.drawPath(path, p);
                break;
            case "search":
                canvas.drawCircle(10, 10, 6, p);
                canvas.drawLine(15, 15, 21, 21, p);
                break;
            case "clip":
                path.moveTo(9, 16);
                path.lineTo(16, 9);
                path.cubicTo(19, 6, 15, 3, 13, 5);
                path.lineTo(5, 13);
                path.cubicTo(0, 18, 7, 24, 12, 19);
                path.lineTo(20, 11);
                path.cubicTo(27, 4, 17, -3, 11, 3);
                path.lineTo(3, 11);
                canvas.drawPath(path, p);
                break;
            case "send":
                path.moveTo(12, 20);
                path.lineTo(12, 4);
                path.moveTo(5, 11);
                path.lineTo(12, 4);
                path.lineTo(19, 11);
                canvas.drawPath(path, p);
                break;
            case "close":
                canvas.drawLine(6, 6, 18, 18, p);
                canvas.drawLine(18, 6, 6, 18, p);
                break;
            case "shield":
                p.setStyle(Paint.Style.FILL);
                path.moveTo(4, 3);
                path.lineTo(20, 3);
                path.lineTo(19, 15);
                path.quadTo(17, 20, 12, 23);
                path.quadTo(7, 20, 5, 15);
                path.close();
                canvas.drawPath(path, p);
                // inner mark contrasts with the filled shield
                p.setColor(color == Color.WHITE ? 0xFF245EB8 : Color.WHITE);
                // Unlike the first pass, this uses the stored alpha alone, because the contrasting
                // colour is always opaque.
                p.setAlpha(alpha);
                canvas.drawRect(8, 7, 16, 10, p);
                canvas.drawRect(11, 9, 13, 16, p);
                break;
            default:
                break;
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        p.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the strokes cover pixels and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
