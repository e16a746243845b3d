/*
 * Phases of a navigation session as NavigationEngine reports them, each with a fixed English
 * label; getDisplayName does not read its Context.
 */
package app.navigation

import android.content.Context

enum class NavigationStatus {

    NotStarted,

    SearchingStart,

    OnRoute,

    OffRoute,

    SearchingBackToRoute,

    RouteEndReached;

    fun getDisplayName(ctx: Context): String = when (this) {
        NavigationStatus.NotStarted -> "Not started"
        NavigationStatus.SearchingStart -> "Searching for Route start"
        NavigationStatus.OnRoute -> "On Route"
        NavigationStatus.OffRoute -> "Off Route"
        NavigationStatus.SearchingBackToRoute -> "Searching back to route"
        NavigationStatus.RouteEndReached -> "End of route reached"
    }
}
