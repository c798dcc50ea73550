/*
 * A horizontal ProgressBar with range 0 to 100 that draws its percentage, such as "42%", as
 * centred black text on top of the bar after the bar itself is drawn. setDrawProgressText switches
 * the text on or off and forces a redraw.
 */
package com.single.mod.download.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that can draw its percentage over the bar.
 */
public final class TextProgressBar extends ProgressBar {
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean drawProgressText = true;

    public TextProgressBar(Context context) {
        // The horizontal style attribute makes this a bar rather than the default spinner.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public final void setDrawProgressText(boolean draw) {
        drawProgressText = draw;
        invalidate();
    }

    public final String getProgressText() {
        return getProgress() + "%";
    }

    @Override
    protected final synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawProgressText) {
            // Baseline that centres the text vertically; ascent is negative, so on a height of 24
            // with ascent -11 and descent 3 it gives 12 + 4 = 16.
            float y = getHeight() / 2.0F - (textPaint.descent() + textPaint.ascent()) / 2.0F;
            canvas.drawText(getProgressText(), getWidth() / 2.0F, y, textPaint);
        }
    }
}
