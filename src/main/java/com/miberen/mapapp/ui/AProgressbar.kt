/*
 * Draws a horizontal progress bar over a background colour. In determinate mode it fills a
 * rectangle to progress/max of the width; in indeterminate mode it draws a row of stripes shifted
 * by a looping ValueAnimator. Sizes and colours come from attributes in init, and updatePath
 * builds the stripe shape once onSizeChanged knows the height; onDraw reads both. The animator is
 * created lazily. Attachment, setVisibility and setIndeterminate start it while the bar is
 * indeterminate and visible, and cancel it on detach or when hidden.
 */
package com.miberen.mapapp.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.miberen.mapapp.StyleableIds
import res.DimenRes

/**
 * Progressbar drawing a filled bar, or moving stripes when indeterminate
 */
class AProgressbar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(ctx, attrs, defStyle) {
    /**
     * Width of a view
     */
    private var width: Float = 0f

    /**
     * Height of a view
     */
    private var height: Float = 0f

    /**
     * Used to offset stripes when animated
     */
    private var offset: Float = 0f

    /**
     * Animator providing animation value
     */
    private var animator: ValueAnimator? = null

    /**
     * Paint used to draw the progress and the stripes
     */
    private val paint: Paint = Paint()

    private var progressColor: Int = 0xFF3297E9.toInt()

    /**
     * View background color, white by default
     */
    private var backgroundColor: Int = Color.WHITE

    /**
     * Upper bound of the animated value
     */
    private val animationRange = 12f

    /**
     * Path used to draw strips
     */
    private val stripePath: Path = Path()

    /**
     * Temp var
     */
    private val progressRect: RectF = RectF()

    /**
     * Width of a single stripe
     */
    private var stripeWidth: Float = 0f

    /**
     * Gap between stripes
     */
    private var stripeGap: Float = 0f

    /**
     * Setting max or progress redraws; the fill width is progress / max times the view width, so
     * progress 30 of max 120 on a 200 px bar fills 50 px.
     */
    var max: Long = 0
        set(value) { field = value; invalidate() }
    var progress: Long = 0
        set(value) { field = value; invalidate() }

    private var indeterminate: Boolean = false
    private var mirrored: Boolean = false

    /**
     * Pixels moved per animator unit, computed in init after attributes so custom stripe sizes
     * count. The 0 to 12 animator range times this spans exactly one stripe-plus-gap period, so
     * the pattern loops without a jump: stripe 8 and gap 8 give 16 / 12 ≈ 1.33, and offset 6
     * shifts by 8 px.
     */
    private var scrollStep = 0f

    init {
        // Width and gap start from the same dimension, so stripes and gaps are equal unless
        // attributes override them.
        stripeWidth = resources.getDimension(DimenRes.progressStripeSize)
        stripeGap = resources.getDimension(DimenRes.progressStripeSize)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableIds.mapOverlayAttrs)
            if (a.hasValue(StyleableIds.mapOverlayBackgroundColor)) backgroundColor = a.getColor(StyleableIds.mapOverlayBackgroundColor, backgroundColor)
            if (a.hasValue(StyleableIds.mapOverlayProgressColor)) progressColor = a.getColor(StyleableIds.mapOverlayProgressColor, progressColor)
            if (a.hasValue(StyleableIds.mapOverlayMax)) max = a.getInt(StyleableIds.mapOverlayMax, 100).toLong()
            if (a.hasValue(StyleableIds.mapOverlayProgress)) progress = a.getInteger(StyleableIds.mapOverlayProgress, 0).toLong()
            if (a.hasValue(StyleableIds.mapOverlayIndeterminate)) {
                indeterminate = a.getBoolean(StyleableIds.mapOverlayIndeterminate, false)
                // The animator is only created here. It is started on attach, by
                // setIndeterminate(true) or setVisibility(VISIBLE).
                if (indeterminate) ensureAnimator()
            }
            if (a.hasValue(StyleableIds.mapOverlayMirrored)) mirrored = a.getBoolean(StyleableIds.mapOverlayMirrored, true)
            if (a.hasValue(StyleableIds.mapOverlayStripeWidth)) stripeWidth = a.getDimension(StyleableIds.mapOverlayStripeWidth, stripeWidth)
            if (a.hasValue(StyleableIds.mapOverlayStripeGap)) stripeGap = a.getDimension(StyleableIds.mapOverlayStripeGap, stripeGap)
            a.recycle()
        }

        // Compute step size depending on animation range and stripe width
        scrollStep = (stripeWidth + stripeGap) / animationRange

        // progressColor is copied into paint only here; later colour changes must go through
        // setProgressbarColor.
        paint.color = progressColor
        paint.style = Paint.Style.FILL
    }

    /**
     * One stripe is a closed shape of the full view height with edges stripeWidth long. Plain mode
     * gives a rectangle from 0 to stripeWidth. Mirrored mode shifts the top edge right by
     * stripeWidth, so width 10 gives corners (10,0), (20,0), (10,h), (0,h).
     */
    private fun updatePath() {
        // Rebuild stripe path for the current height
        stripePath.reset()
        if (mirrored) {
            stripePath.moveTo(stripeWidth, 0f)
            stripePath.lineTo(stripeWidth * 2, 0f)
        } else {
            stripePath.moveTo(0f, 0f)
            stripePath.lineTo(stripeWidth, 0f)
        }
        stripePath.lineTo(stripeWidth, height)
        stripePath.lineTo(0f, height)
        stripePath.close()
    }

    private fun ensureAnimator() {
        if (animator == null) {
            // Runs 0 to animationRange every 300 ms and repeats indefinitely; each frame stores
            // the value in offset and redraws, but nothing starts it here.
            animator = ValueAnimator.ofFloat(0f, animationRange)
            animator!!.repeatCount = ValueAnimator.INFINITE
            animator!!.interpolator = LinearInterpolator()
            animator!!.duration = 300L;
            animator!!.addUpdateListener { animation ->
                offset = animation.animatedValue as Float
                invalidate()
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes the stripes on attach if indeterminate and visible; detaching cancels so the
        // repeating animator stops with the window.
        if (indeterminate && visibility == View.VISIBLE) animator?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        if (!indeterminate) {
            canvas.drawColor(backgroundColor)
            val w = progress / max.toFloat() * width
            progressRect.set(0f, 0f, w, height)
            canvas.drawRect(progressRect, paint)
        } else {
            // Draw moving stripes
            canvas.drawColor(backgroundColor)
            // save and restore undo all the translations below.
            canvas.save()

            // cnt is the number of periods covering the width, rounded up. The loop from -1 draws
            // cnt + 1 stripes starting one period left of the view, so the gap opened at the left
            // edge by the shift is already filled. Width 100 and period 16 give cnt 7 and eight
            // stripes from x = o - 16.
            val cnt = Math.ceil((width / (stripeWidth + stripeGap)).toDouble()).toInt()
            val o = offset * scrollStep

            canvas.translate(o, 0f)
            canvas.translate(-(stripeWidth + stripeGap), 0f)
            for (i in -1 until cnt) {
                canvas.drawPath(stripePath, paint)
                canvas.translate(stripeWidth + stripeGap, 0f)
            }
            canvas.restore()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        // The stripe path depends on the height, so it is rebuilt on every size change.
        updatePath()
    }

    /**
     * The colour is only stored for onDraw's drawColor; View's own background is not changed.
     */
    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    /**
     * Starts the animator only while visible; a hidden bar gets it started later by
     * setVisibility(VISIBLE) or on attach.
     */
    fun setIndeterminate(value: Boolean) {
        if (value) {
            ensureAnimator()
            if (visibility == View.VISIBLE) animator?.start()
        } else {
            animator?.cancel()
        }
        indeterminate = value
    }

    /**
     * paint must be updated directly because init copies progressColor into it only once.
     */
    fun setProgressbarColor(color: Int) {
        progressColor = color
        paint.color = color
    }

    /**
     * animator stays null until indeterminate mode is first requested, hence the safe calls.
     */
    override fun setVisibility(value: Int) {
        super.setVisibility(value)
        when (value) {
            View.VISIBLE -> {
                if (indeterminate) animator?.start()
            }
            View.GONE, View.INVISIBLE -> {
                animator?.cancel()
            }
        }
    }
}
