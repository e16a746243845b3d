package com.miberen.mapapp

import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import app.geo.Measurement
import app.geo.UnitFormatter
import app.navigation.NavigableRoute
import app.route.NavigationFragment
import app.route.RouteProviderFinder
import geo2.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import routing.RouteType

/** Guided navigation on the map: the navigation card and overlay follow the service's navigation states. */
@RunWith(RobolectricTestRunner::class)
class NavigationJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle(n: Int = 8, done: () -> Boolean = { false }) = MainMap.idleUntil(n, done = done)

    /** One GPS fix at route node [node] of the routing stand-in, [sec] seconds into the trip. */
    private fun fixAt(node: Int, sec: Long) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = RoutingServerStub.lat(node); longitude = RoutingServerStub.lon(node); accuracy = 5f; time = 1_800_000_000_000L + sec * 1000
        })
        idle()
    }

    /** The map with guided navigation started along a route the map's provider calculated (routing stand-in, on foot, nodes 0 to 5). */
    private fun navigating(): Pair<MainMapActivity, NavigableRoute> {
        System.setProperty("mapapp.routing.url", RoutingServerStub.start())
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val map = MainMap.open()
        idle(100) { map.trackingService != null }
        val rr = RouteProviderFinder.findDefaultProvider(map)!!.calculateRoute(map, GeoPoint(RoutingServerStub.lat(0), RoutingServerStub.lon(0)),
            GeoPoint(RoutingServerStub.lat(5), RoutingServerStub.lon(5)), RouteType("foot", "Foot")).routes[0]
        val route = NavigableRoute.create(rr)
        map.trackingService!!.startRoute(route) // as the route screen's "start" does with guided navigation on
        idle()
        return map to route
    }

    private fun card(map: MainMapActivity) = map.supportFragmentManager.findFragmentByTag("frag_nav_on_map") as NavigationFragment?

    @Test
    fun theMapShowsTheNavigationCardWithTheRemainingDistanceUntilArrival() {
        val (map, route) = navigating()
        assertTrue(map.overlayManager!!.isOverlayActive(29))
        fixAt(0, 0)
        // at the start the whole route remains
        val remain = card(map)!!.requireView().findViewById<TextView>(ResourceIds.tvDistRemain)
        idle(200) { remain.text.isNotEmpty() }
        assertEquals(UnitFormatter.formatDistanceWith(route.getRouteLength(), true, Measurement()).formatWithValue(app), remain.text.toString())
        for (i in 1..5) fixAt(i, i * 60L)
        idle(200) { card(map) == null }
        // arrived: the card and the route overlay are gone
        assertNull(card(map))
        assertFalse(map.overlayManager!!.isOverlayActive(29))
    }

    @Test
    fun theCardsFinishButtonStopsTheNavigation() {
        val (map, _) = navigating()
        fixAt(0, 0)
        card(map)!!.requireView().findViewById<android.view.View>(ResourceIds.btFinish).performClick()
        idle(200) { card(map) == null }
        assertEquals(0, map.trackingService!!.currentState and 2112)
        assertNull(card(map))
        // no status notification is left under routing's id
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(3))
    }
}
