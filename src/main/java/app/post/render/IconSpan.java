package app.post.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws the drawable in place of the spanned text, with that text centred on it (the "+3" badge
 * after the notified-account icons). The drawable's bounds give the size; it sits on the line's
 * bottom like an ImageSpan.
 */
public final class IconSpan extends ReplacementSpan {
    public final Drawable drawable;

    public IconSpan(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect bounds = drawable.getBounds();
        if (fm != null) {
            // Raising the ascent to the drawable's height makes the line tall enough for it.
            // Bounds 0,0,48,48 give ascent -48 and width 48.
            fm.ascent = -bounds.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Rect bounds = drawable.getBounds();
        canvas.save();
        canvas.translate(x, bottom - bounds.bottom);
        drawable.draw(canvas);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textX = (bounds.width() - paint.measureText(text, start, end)) / 2f;
        // Centres the text vertically. With height 48, ascent -20 and descent 6, the baseline is
        // 31, which puts the glyphs' middle at 24.
        float baseline = (bounds.height() - metrics.ascent - metrics.descent) / 2f;
        canvas.drawText(text, start, end, textX, baseline, paint);
        canvas.restore();
    }
}
