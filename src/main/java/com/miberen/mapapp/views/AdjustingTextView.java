/*
 * Refits the text size whenever the text or the width changes. It takes the longest line and pads
 * it with zeros up to the typical length. It then steps the size down one pixel at a time from the
 * maximum until that line fits between the paddings or the 8sp floor is reached.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text size until its longest line fits the width, never growing above the size it
 * was given; a typical text length keeps the size steady while values of similar length change.
 */
public class AdjustingTextView extends TextView {

    private float maxTextSize;
    private final float minTextSize;
    private int typicalTextLength = 0;
    /**
     * A separate paint for trial measurements, so the view's own paint keeps its size until the
     * final size is set.
     */
    private final Paint measurePaint = new Paint();

    public AdjustingTextView(Context ctx) {
        this(ctx, null);
    }

    public AdjustingTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    /** Sets the number of characters the text size is fitted for when the text is shorter. */
    public void setTypicalTextLength(int length) {
        typicalTextLength = length;
        adjustTextSize(getWidth());
    }

    /** Sets the largest text size in pixels. */
    public void setMaxTextSize(float size) {
        maxTextSize = size;
        adjustTextSize(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height change alone does not affect the fit, so only width changes trigger a refit.
        if (w != oldw) adjustTextSize(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize(getWidth());
    }

    private void adjustTextSize(int viewWidth) {
        // maxTextSize is not yet set while the super constructor sets the first text
        if (maxTextSize <= 0f) return;
        // Zero before the first layout, so early calls do nothing and the first size change refits
        // later.
        int avail = viewWidth - getPaddingLeft() - getPaddingRight();
        if (avail <= 0) return;
        String longest = "";
        CharSequence cs = getText();
        if (cs != null) {
            for (String line : cs.toString().split("\n")) {
                if (line.length() > longest.length()) longest = line;
            }
        }
        // Padding to the typical length keeps the size steady: with a typical length of 5, "12" is
        // measured as "12000", the same width class as "98765".
        if (longest.length() < typicalTextLength) {
            StringBuilder sb = new StringBuilder(longest);
            while (sb.length() < typicalTextLength) sb.append('0');
            longest = sb.toString();
        }
        float size = maxTextSize;
        // Copies the typeface and other settings from the drawing paint, so the measurements match
        // what is drawn.
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        // Stops at the first size whose width fits, or once the size is at or below the minimum,
        // where the text may still overflow.
        while (size > minTextSize && measurePaint.measureText(longest) > avail) {
            size -= 1f;
            measurePaint.setTextSize(size);
        }
        // Setting only a changed size avoids a fresh layout pass for every text change.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
