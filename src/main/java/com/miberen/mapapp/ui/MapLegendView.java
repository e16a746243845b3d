/*
 * Draws a single legend sample from one shared Paint. setType chooses between a filled circle and
 * a horizontal stroke. The colour and width setters write straight into that paint, and onDraw
 * switches its style between fill and stroke on every draw.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small legend sample of how an item is drawn on the map: a line in the item's color and width, or a dot.
 */
public class MapLegendView extends View {

    /** What the sample shows. */
    public enum MapLegendType { LINE, POINT }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private MapLegendType type = MapLegendType.LINE;

    public MapLegendView(Context ctx) {
        this(ctx, null);
    }

    public MapLegendView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        paint.setColor(Color.BLUE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The default width is 4 dp converted to pixels; setLineWidth takes a value already in
        // pixels.
        paint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
    }

    public MapLegendType getType() {
        return type;
    }

    public void setType(MapLegendType type) {
        this.type = type;
        invalidate();
    }

    public int getLineColor() {
        return paint.getColor();
    }

    public void setLineColor(int color) {
        paint.setColor(color);
    }

    public float getLineWidth() {
        return paint.getStrokeWidth();
    }

    public void setLineWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and height are the padded content area; both shapes are centred in it.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        if (type == MapLegendType.POINT) {
            paint.setStyle(Paint.Style.FILL);
            // The dot fills the smaller side of the content area: 40x20 px of content gives a
            // radius of 10 px.
            canvas.drawCircle(cx, cy, Math.min(w, h) / 2f, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            // The ends are inset by half the stroke width because round caps reach that far past
            // each endpoint; without the inset the caps would extend into the padding.
            float inset = paint.getStrokeWidth() / 2f;
            canvas.drawLine(getPaddingLeft() + inset, cy, getPaddingLeft() + w - inset, cy, paint);
        }
    }
}
