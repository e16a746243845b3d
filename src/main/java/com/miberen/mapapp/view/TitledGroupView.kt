/*
 * Builds a vertical column of an inflated title row and a content container whose ViewStub is
 * filled with the layout named by the contentLayout attribute. The group starts expanded; clicking
 * the title, unless clickToToggle is false, flips between collapse and expand, which animate the
 * content and switch the arrow image between checked and unchecked states. The attributes are read
 * before the title is inflated because the title background colour and the click handling depend
 * on them.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import res.AnimRes
import res.DialogLayoutIds
import res.IdRes
import res.StyleableRes
import app.geo.Logger

/**
 * A view displaying a (mostly) clickable title that expands and collapses a view
 * below it.
 */
class TitledGroupView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    private var contentView: View? = null
    private var expanded = true
    /**
     * -1 means no content layout; contentView then stays null and toggling only flips the flag and
     * logs.
     */
    private var stubLayoutId = -1
    private var clickToToggle = true
    private var hasTitleBgColor = false
    private var titleBgColor = 0
    private val arrowView: ImageView

    init {
        orientation = VERTICAL

        // default values
        var titleTxt: String? = null

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableRes.TitledGroupView)

            if (a.hasValue(StyleableRes.TitledGroupView_title)) {
                titleTxt = a.getString(StyleableRes.TitledGroupView_title)
            }

            if (a.hasValue(StyleableRes.TitledGroupView_contentLayout)) {
                stubLayoutId = a.getResourceId(StyleableRes.TitledGroupView_contentLayout, -1)
            }

            if (a.hasValue(StyleableRes.TitledGroupView_clickToToggle)) {
                clickToToggle = a.getBoolean(StyleableRes.TitledGroupView_clickToToggle, true)
            }

            if (a.hasValue(StyleableRes.TitledGroupView_titleBackgroundColor)) {
                // Only records the colour; it is applied to the title container once the title row
                // is inflated below.
                setTitleBGColor(a.getColor(StyleableRes.TitledGroupView_titleBackgroundColor, 0))
            }

            a.recycle()
        }


        val layoutInflater = LayoutInflater.from(ctx)
        // Inflated with attachToRoot false so it can be configured before addView places it first
        // in the column.
        val titleView = layoutInflater.inflate(DialogLayoutIds.titled_group_title, this, false)
        val titleViewGroup = titleView.findViewById<ViewGroup>(IdRes.titleContainer)
        if (hasTitleBgColor) {
            titleViewGroup.setBackgroundColor(titleBgColor)
        }
        titleView.findViewById<TextView>(IdRes.title).apply {
            if (titleTxt != null) {
                text = titleTxt
            }
        }

        if (clickToToggle) {
            titleViewGroup.setOnClickListener {
                toggleExpanded()
            }
        }
        arrowView = titleView.findViewById(IdRes.arrow)
        addView(titleView)

        val containerGroup = layoutInflater.inflate(DialogLayoutIds.titled_group_content, this, false)
        if (stubLayoutId != -1) {
            // inflate replaces the stub with the chosen layout and returns the new view, which
            // collapse and expand then animate.
            contentView = containerGroup.findViewById<ViewStub>(IdRes.contentStub)
                .apply {
                    layoutResource = stubLayoutId
                }
                .inflate()
        }
        addView(containerGroup)
    }

    /**
     * Set the background color of the title.
     */
    private fun setTitleBGColor(@ColorInt bgColor: Int) {
        hasTitleBgColor = true
        titleBgColor = bgColor
    }


    /**
     * Sets the view to GONE only when the collapse animation ends, so the content stays visible
     * while it animates.
     */
    private class HideAfterAnimation(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    private fun collapse(context: Context) {
        contentView?.apply {
            // isShown is false when this view or an ancestor is not visible, so there is nothing
            // to animate and the content is hidden at once.
            if (isShown) {
                // The checked state marks the group as collapsed; expand sets the negated state.
                arrowView.setImageState(intArrayOf(android.R.attr.state_checked), true)
                val a = AnimationUtils.loadAnimation(context, AnimRes.collapse).also {
                    it.setAnimationListener(HideAfterAnimation(this@apply))
                }
                startAnimation(a)
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun expand(context: Context) {
        contentView?.apply {
            arrowView.setImageState(intArrayOf(-android.R.attr.state_checked), true)
            val a = AnimationUtils.loadAnimation(context, AnimRes.expand)
            startAnimation(a)
            // Made visible in the same call that starts the animation, so the animation has a
            // visible view to run on.
            visibility = View.VISIBLE
        }
    }

    private fun toggleExpanded() {
        val wasExpanded = expanded
        if (wasExpanded) {
            collapse(context)
        } else {
            expand(context)
        }

        // Flips on every toggle, whether or not a content view exists.
        expanded = !expanded

        requestLayout()

        Logger.logMessage("toggleExpandedState() $expanded")
    }
}
