/*
 * Requests the Play in-app review flow and reports through a callback whether the flow could be
 * launched. requestReview creates a ReviewManager and asks for a ReviewInfo asynchronously. It
 * hands the completed task to onReviewFlowResult, which launches the flow and calls back true, or
 * calls back false. createModules supplies a single GoogleIabProFeature built from the application
 * context.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import app.geo.Logger as ErrorLogger
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task

/**
 * The in-app review prompt.
 *
 */
abstract class ReviewPrompt : BillingComponent() {

    override val isEnabled: Boolean = true

    /**
     * Called when the request for the review flow is complete.
     * Launches the review flow on success, otherwise reports false.
     */
    private fun onReviewFlowResult(
        manager: ReviewManager,
        activity: Activity,
        cb: (result: Boolean) -> Unit,
        task: Task<ReviewInfo>,
    ) {
        if (task.isSuccessful) {
            try {
                val reviewInfo = task.result
                manager.launchReviewFlow(activity, reviewInfo)
                // true only means the launch was started. The launch task is not awaited, so true
                // says nothing about whether a review was left.
                cb(true)
                // Returning here skips the fallback, so the callback runs exactly once.
                return
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
        // This is reached when the request failed, or when reading the result or launching threw.
        cb(false)
    }

    override fun requestReview(activity: Activity, cb: (result: Boolean) -> Unit) {
        // The manager is built from the application context, and the activity is only used to
        // launch the flow.
        val manager = ReviewManagerFactory.create(activity.applicationContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener {
            onReviewFlowResult(manager, activity, cb, it)
        }
    }

    override fun createModules(app: Application): Array<ComponentLifeCycleAware<*>>? {
        return arrayOf(GoogleIabProFeature(app.applicationContext))
    }
}
