package app.geo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import app.R

object ViewAnimations {

    enum class EdgePosition {
        Top, Bottom, Left, Right
    }

    private fun startCircularHide(view: View) {
        val cx = view.width / 2
        val cy = view.height / 2
        val anim = ViewAnimationUtils.createCircularReveal(
            view,
            cx,
            cy,
            view.width.toFloat(),
            0f
        )
        // The view becomes INVISIBLE only at the end, so it stays drawn while the circle shrinks
        // and keeps its layout space.
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                view.visibility = View.INVISIBLE
            }
        })
        anim.start()
    }

    private fun startCircularShow(view: View) {
        // A circular reveal needs an attached view. Otherwise nothing happens and the visibility
        // stays as it was.
        if (!view.isAttachedToWindow) {
            return
        }
        try {
            val cx = view.width / 2
            val cy = view.height / 2
            val anim =
                ViewAnimationUtils.createCircularReveal(
                    view,
                    cx,
                    cy,
                    0f,
                    Math.max(view.width, view.height).toFloat()
                )
            // Visibility is set before start so the growing circle is actually seen.
            view.visibility = View.VISIBLE
            anim.start()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun circularHide(v: View) {
        // Only a visible view is hidden, so repeated calls do not restart the animation.
        if (v.visibility != View.VISIBLE) return
        startCircularHide(v)
    }

    fun circularShow(v: View) {
        // An already visible view is left alone.
        if (v.visibility == View.VISIBLE) return
        startCircularShow(v)
    }

    /**
     * Load [a.xml] and start animation if not visible..
     *
     * @param context   If `null` nothing will happen.
     * @param v         The view to operate on.
     */
    fun fadeIn(context: Context?, v: View) {
        // Without a context nothing happens, not even a visibility change.
        context ?: return

        // An already visible view does not replay the animation.
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
            return
        }

        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.a))
        // The view is made visible right after the animation starts, so it shows during the fade.
        v.visibility = View.VISIBLE
    }

    /**
     * Load [b.xml] and start animation on the given view and removes the view on end.
     *
     * @param context   If `null` nothing will happen.
     * @param parent    The view parent; must not be `null`.
     * @param v         The view to operate on and to be removed from the parent.
     */
    fun fadeOutAndRemove(context: Context?, parent: ViewGroup, v: View) {
        context ?: return
        val anim =
            AnimationUtils.loadAnimation(context, R.anim.b)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            // Removal waits for the end of the animation so that the fade can play. The parent
            // must still hold the view then.
            override fun onAnimationEnd(animation: Animation) {
                v.visibility = View.GONE
                parent.post { parent.removeView(v) }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        v.startAnimation(anim)
    }

    /**
     * Load [b.xml] and start animation if shown.
     *
     * @param context If `null` nothing will happen.
     * @param view    The view to operate on. If `null` nothing will happen.
     * @return `true` if fade out animation is running otherwise `false`.
     */
    fun fadeOut(
        context: Context?,
        view: View?,
        onEnd: ((result: Boolean) -> Unit)? = null
    ): Boolean {
        if (context == null || view == null) {
            return false
        }

        // isShown is false if the view or any ancestor is hidden. In that case the view is set
        // GONE with no animation, onEnd is not invoked, and false is returned.
        if (!view.isShown) {
            view.visibility = View.GONE
            return false
        }

        val anim =
            AnimationUtils.loadAnimation(context, R.anim.b)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
                // onEnd is only ever called with true, and only after the animation finished.
                onEnd?.invoke(true)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(anim)
        return true
    }

    /**
     * Load the given animation resource.
     */
    fun loadAnimation(ctx: Context, animResId: Int): Animation {
        return AnimationUtils.loadAnimation(ctx, animResId)
    }

    /**
     * Slide in the given [View] depending on the given [EdgePosition].
     *
     * @param ctx The context.
     * @param v   The view to operate on.
     */
    fun slideIn(ctx: Context, v: View, edge: EdgePosition) {
        // Like fadeIn, an already visible view does not replay the animation.
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
            return
        }

        val animId = when (edge) {
            EdgePosition.Left -> R.anim.i
            EdgePosition.Right -> R.anim.g
            EdgePosition.Top -> R.anim.k
            EdgePosition.Bottom -> R.anim.e
        }

        val anim = loadAnimation(ctx, animId)
        v.startAnimation(anim)
        v.visibility = View.VISIBLE
    }

    /**
     * Slide out the given [View] depending on the given [EdgePosition].
     *
     * @param ctx The context.
     * @param v   The view to operate on.
     */
    fun slideOut(ctx: Context, v: View, edge: EdgePosition) {
        // A view that is not shown is set GONE immediately, without an animation.
        if (!v.isShown) {
            v.visibility = View.GONE
            return
        }

        val animId = when (edge) {
            EdgePosition.Left -> R.anim.h
            EdgePosition.Right -> R.anim.j
            EdgePosition.Top -> R.anim.l
            EdgePosition.Bottom -> R.anim.f
        }

        val anim = loadAnimation(ctx, animId)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                v.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        v.startAnimation(anim)
    }
}
