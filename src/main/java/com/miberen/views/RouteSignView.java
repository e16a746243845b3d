/*
 * Draws a white turn symbol centred in the view's padded area, scaled to its smaller side. setTurn
 * and the two setTurnInstruction overloads store the turn and request a redraw. onDraw then picks
 * a dot, a roundabout ring or, through angleOf, an arrow rotated about the centre. Turns that have
 * no shape draw nothing.
 */
package com.miberen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.navigation.NavInstruction;
import geo2.RouteInstruction;

/**
 * The turn sign of a route instruction: an arrow turned the way the instruction turns, a ring for roundabouts and a
 * dot for the finish or a via point.
 */
public class RouteSignView extends View {

    /**
     * One paint serves every shape, so each branch sets the style it needs before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    /**
     * Undefined has no arrow angle, so a new view stays blank.
     */
    private RouteInstruction.TurnType turn = RouteInstruction.TurnType.Undefined;

    public RouteSignView(Context ctx) {
        this(ctx, null);
    }

    public RouteSignView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Shows the turn of a navigation instruction. */
    public void setTurnInstruction(NavInstruction instruction) {
        setTurn(instruction != null ? instruction.getSign() : RouteInstruction.TurnType.Undefined);
    }

    /** Shows the turn of a stored route instruction. */
    public void setTurnInstruction(RouteInstruction instruction) {
        setTurn(instruction != null ? instruction.getTurn() : RouteInstruction.TurnType.Undefined);
    }

    public RouteInstruction.TurnType getTurn() {
        return turn;
    }

    /**
     * The turn must not be null, since onDraw switches on it.
     */
    public void setTurn(RouteInstruction.TurnType turn) {
        this.turn = turn;
        invalidate();
    }

    /** The arrow's angle in degrees from straight ahead, clockwise; NaN for signs that are no arrow. */
    private static float angleOf(RouteInstruction.TurnType t) {
        switch (t) {
            case Continue:
            case Depart:
            case HeadNorth:
            case HeadEast:
            case HeadSouth:
            case HeadWest:
                return 0f;
            case KeepLeft: return -20f;
            case TurnSlightLeft: return -45f;
            case TurnLeft: return -90f;
            case TurnSharpLeft: return -135f;
            case KeepRight: return 20f;
            case TurnSlightRight: return 45f;
            case TurnRight: return 90f;
            case TurnSharpRight: return 135f;
            // Both U-turns point straight down; the sign of the angle does not change the drawing.
            case UTurn: return -180f;
            case UTurnRight: return 180f;
            default: return Float.NaN;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        // A view with no room inside its padding draws nothing.
        if (size <= 0f) return;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // All sizes derive from size; at size 100 the stroke is 10 wide.
        paint.setStrokeWidth(size / 10f);

        switch (turn) {
            case Finish:
            case ViaReached:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, size / 4f, paint);
                return;
            case UseRoundabout:
            case UseRoundaboutLeft:
                paint.setStyle(Paint.Style.STROKE);
                // At size 100 the ring sits 12.5 below the centre with radius 20, so its top is at
                // cy - 7.5. The line runs up from about cy - 8.3 to cy - 40; both roundabout turns
                // draw alike.
                canvas.drawCircle(cx, cy + size / 8f, size / 5f, paint);
                canvas.drawLine(cx, cy - size / 12f, cx, cy - size * 0.4f, paint);
                return;
            default:
                break;
        }

        float angle = angleOf(turn);
        if (Float.isNaN(angle)) return;

        // a stem from below the centre, bent at the centre into the turn direction, ending in a head
        float len = size * 0.35f;
        paint.setStyle(Paint.Style.STROKE);
        // The stem stays upright, and only the part above the centre and the head are rotated,
        // which bends the arrow at the centre.
        canvas.drawLine(cx, cy + len, cx, cy, paint);
        // save and restore keep the rotation from reaching later drawing on this canvas.
        canvas.save();
        canvas.rotate(angle, cx, cy);
        canvas.drawLine(cx, cy, cx, cy - len, paint);
        arrow.reset();
        // At size 100, len is 35: the tip is at cy - 47.5, and the base corners lie 12.5 to each
        // side at cy - 28.75.
        arrow.moveTo(cx, cy - len - size / 8f);
        arrow.lineTo(cx - size / 8f, cy - len + size / 16f);
        arrow.lineTo(cx + size / 8f, cy - len + size / 16f);
        arrow.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
