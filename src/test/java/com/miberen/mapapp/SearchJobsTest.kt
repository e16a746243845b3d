/*
 * Checks the app's search: online providers, offline coordinate, city and waypoint providers,
 * reverse geocoding and heights, both through the map's screens and by calling providers directly.
 * Before each test, SearchServerStub and WebApiStub are started and the app's service URLs are
 * pointed at them through system properties, and the map is set to open at a fixed centre. The
 * screen tests submit a term in the map's search mode, then idle the main looper until the
 * background search has posted its result, and read the map centre, result list or point sheet.
 * The rule tests at the end call providers, parsers and comparators directly with fixed text and
 * an Innsbruck bounding box.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import app.bulkdownload.SearchManager
import app.bulkdownload.WaypointStore
import app.geo.UnitFormatter
import app.dialog2.EnterMultiTextDialogFragment
import app.waypoint.MarkerInfoFragment
import geo2.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The search jobs: place search from the map, coordinates, cities, reverse geocoding, heights, city labels. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    /**
     * The application object of the runner, set up before this field is read.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each test reads the default preferences of its own application.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun pointAtStandIns() {
        // The URLs below are read from the started server, so it must be running before they are
        // set.
        SearchServerStub.start()
        System.setProperty("mapapp.photon.url", SearchServerStub.photonUrl)
        System.setProperty("mapapp.nominatim.url", SearchServerStub.nominatimUrl)
        System.setProperty("mapapp.nearby.url", SearchServerStub.nearbyUrl)
        System.setProperty("mapapp.webapi.url", WebApiStub.start())
        // the map opens over Innsbruck at zoom 12
        prefs.edit().putInt("map.lat", 47_269_200).putInt("map.lon", 11_404_100).putInt("map.zoom", 12).commit()
    }

    /** Runs the main looper until [done] holds (background work posts back to it), at most ~10 s. */
    private fun idleUntil(done: () -> Boolean) = MainMap.idleUntil(400, 100, done)

    /**
     * Marks the default network as inactive, the state in which searches should only ask the
     * providers that work without a network.
     */
    private fun offline() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(false)
    }

    /** Starts the map's search mode from its menu and submits [term] as typed in its search field. */
    private fun searchOnMap(act: MainMapActivity, term: String): SearchView {
        MainMap.pickMenu(act, R.string.search)
        val sv = act.mapController.searchActionMode!!.customView!!.findViewById<SearchView>(ViewIds.searchview)
        // true submits the query at once, as the keyboard's search key would.
        sv.setQuery(term, true)
        return sv
    }

    /** Searches [term] on the map and waits until the map is centred on the result it picks ([there] tells); that centre. */
    private fun searchAndCentre(act: MainMapActivity, term: String, there: (GeoPoint) -> Boolean): GeoPoint {
        searchOnMap(act, term)
        // The map only moves once the background search has finished; [there] tells the new centre
        // from the old one, so the wait does not end early.
        idleUntil { there(act.getMapView().getMapCenter()) }
        return act.getMapView().getMapCenter()
    }

    /** Long press at the map centre: the point sheet. */
    private fun pointSheet(act: MainMapActivity): MarkerInfoFragment {
        // Long presses on the map open the point sheet only with this preference set; commit
        // writes it before the press.
        prefs.edit().putBoolean("mrkr.lng_clck", true).commit()
        val mv = act.getMapView()
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mv.width / 2f, mv.height / 2f, 0))
        // One second passes on the looper between down and up, longer than the long-press timeout,
        // so the press counts as a long one.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS)
        // The ACTION_UP shares the down time t and is stamped t + 1000, one gesture from press to
        // lift.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, mv.width / 2f, mv.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        return act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as MarkerInfoFragment
    }

    /** A name searched on the map: Photon and Nominatim (stand-in) list it by category; one is saved as a waypoint; the term is in the history. */
    @Test
    fun aPlaceIsFoundOnlineListedByCategoryAndSavedAsWaypoint() {
        val act = MainMap.open()
        searchOnMap(act, "Café Central")
        // The results list is built once the search finishes in the background; the wait ends when
        // its adapter is set.
        idleUntil { act.supportFragmentManager.findFragmentByTag("frag_search_results")?.view?.findViewById<ExpandableListView>(android.R.id.list)?.expandableListAdapter != null }
        val list = act.supportFragmentManager.findFragmentByTag("frag_search_results")!!.requireView()
            .findViewById<ExpandableListView>(android.R.id.list)
        val adapter = list.expandableListAdapter as SearchResultsAdapter
        val groups = (0 until adapter.groupCount).map { adapter.getGroup(it).category }
        // The message lists every category found, so a missing provider can be seen when this
        // fails.
        assertTrue(groups.toString(), groups.containsAll(listOf("photon.komoot.io", app.getString(resources.StringRes.nominatimSourceName))))
        val photon = groups.indexOf("photon.komoot.io")
        assertEquals("Café Central, Gilmstraße", adapter.getChild(photon, 0).title)
        // its row shows the marker's label and the place's name
        val row = adapter.getChildView(photon, 0, false, null, list).findViewById<TextView>(ResourceIds.tvLabel)
        // Two spaces separate the marker's label, such as "1a", from the place's name in the row's
        // text.
        assertEquals("${adapter.getChild(photon, 0).label}  Café Central, Gilmstraße", row.text.toString())

        val store = WaypointStore.getInstance(app)
        val before = store.countAll()
        // The favourite button on the result's row saves the place, so the waypoint count grows by
        // exactly one.
        adapter.getChildView(photon, 0, false, null, list).findViewById<android.view.View>(ResourceIds.btFavorite).performClick()
        assertEquals(before + 1, store.countAll())
        // the term is kept in search.db and offered again while typing
        val c = SearchManager.getInstance(app)!!.getSuggestions(app, "Café C")
        // Column 1 of the suggestions cursor holds the stored term; the whole cursor is read into
        // a list until moveToNext returns false.
        assertTrue(generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList().contains("Café Central"))
    }

    /** Results checked in the list and shown: the map gets them ("com.miberen.view.searchresults") and centres on the first. */
    @Test
    fun checkedResultsAreShownOnTheMap() {
        val act = MainMap.open()
        searchOnMap(act, "Hall in")
        idleUntil { act.supportFragmentManager.findFragmentByTag("frag_search_results")?.view?.findViewById<ExpandableListView>(android.R.id.list)?.expandableListAdapter != null }
        val frag = act.supportFragmentManager.findFragmentByTag("frag_search_results") as SearchResultsFragment
        val list = frag.requireView().findViewById<ExpandableListView>(android.R.id.list)
        val group = (0 until list.expandableListAdapter.groupCount).first { (list.expandableListAdapter.getGroup(it) as SearchCategory).category == "photon.komoot.io" }
        // Checks the first Photon result as a tap on its row would.
        frag.onChildClick(list, null, group, 0, 0L)
        shadowOf(Looper.getMainLooper()).idle()
        // The mode's item sends the checked results to the map as an intent, read right after.
        MainMap.chooseModeItem(act, 1)
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.miberen.view.searchresults", sent.getStringExtra("com.miberen.view.what"))
        // The intent is aimed at the map that is already open, so it arrives through onNewIntent,
        // called by reflection because it is protected.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(act, "onNewIntent",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent::class.java, sent))
        shadowOf(Looper.getMainLooper()).idle()
        // The map centres on the first checked result, here the Photon result for "Hall in".
        assertEquals(47.2833, act.getMapView().getMapCenter().latitude, 1e-6)
        assertEquals(11.5078, act.getMapView().getMapCenter().longitude, 1e-6)
    }

    /** The place-name picker (the point sheet's "search nearby"): its groups are those of the place-name index. */
    @Test
    fun thePlaceNamePickerListsTheIndexGroups() {
        val act = MainMap.open()
        geo.search.SearchDialogLauncher.launchSearch(act, 2317, at(47.2692, 11.4041))
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<app.dialog2.ExpandableListViewDialogFragment>().single()
        val groups = dlg.requireArguments().getParcelable<app.dialog2.ExpandableListViewDialogFragment.GroupData>("groups")!!
        // A set, so the order of the groups does not matter; only the four country names are
        // checked.
        assertEquals(setOf("Austria", "Germany", "Italy", "Switzerland"), groups.getGroups()!!.toSet())
    }

    /** Offline: a decimal coordinate and an MGRS text typed in the search each centre the map on their point. */
    @Test
    fun coordinatesAndMgrsAreFoundOfflineAndCentred() {
        val act = MainMap.open()
        offline()
        searchOnMap(act, "48.2082, 16.3738")
        // The search mode closes once a coordinate has been found, so its closing marks the end of
        // the search.
        idleUntil { act.mapController.searchActionMode == null }
        var c = act.getMapView().getMapCenter()
        assertEquals(48.2082, c.latitude, 1e-6)
        assertEquals(16.3738, c.longitude, 1e-6)
        // the Washington Monument
        c = searchAndCentre(act, "18SUJ2348306479") { it.longitude < 0 }
        // The MGRS text has five digits each way, a one-metre grid square, so 1e-3 degrees is a
        // wide enough margin.
        assertEquals(38.8895, c.latitude, 1e-3)
        assertEquals(-77.0353, c.longitude, 1e-3)
    }

    /** Offline: a stored waypoint is found by its name (the app's waypoint search) and the map centres on it. */
    @Test
    fun aStoredWaypointIsFoundByName() {
        val act = MainMap.open()
        offline()
        WaypointStore.getInstance(app).insertWaypointRow(geo2.NamedLocation("Zirbenhütte", 47.3312, 11.4876, 0L))
        // A lower-case prefix finds "Zirbenhütte"; the predicate waits for a latitude above 47.33,
        // north of the starting centre at about 47.27.
        val c = searchAndCentre(act, "zirben") { it.latitude > 47.33 }
        assertEquals(47.3312, c.latitude, 1e-6)
        assertEquals(11.4876, c.longitude, 1e-6)
    }

    /** Offline, with a device location: "90 1000" (bearing, distance) centres the map 1 km east of it. */
    @Test
    fun aBearingAndDistanceFromTheLocationIsFound() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(android.location.LocationManager::class.java))
        lm.setProviderEnabled("gps", true)
        // The fix is stamped with the current time, so it is recent enough to be used as the
        // device location.
        lm.setLastKnownLocation("gps", at(47.0, 11.0).apply { time = System.currentTimeMillis() })
        val act = MainMap.open()
        offline()
        // The start of the search sits near 47.27 N; waiting for a latitude below 47.1 means
        // waiting for the move to the fix at 47.0 N.
        val c = searchAndCentre(act, "90 1000") { it.latitude < 47.1 }
        assertEquals(47.0, c.latitude, 1e-4)
        // Bearing 90 means due east, so the latitude stays at 47.0 within 1e-4, and
        // Location.distanceTo gives 1000 m within one metre.
        assertEquals(1000f, at(47.0, 11.0).distanceTo(at(c.latitude, c.longitude)), 1f)
    }

    /** Offline: a city name is found in cities.db and the map centres on it. */
    @Test
    fun aCityIsFoundInTheCitiesDatabase() {
        val act = MainMap.open()
        offline()
        // "ljubl" is a prefix of the city's name; Ljubljana lies south of 47 N, so that latitude
        // shows the map has moved.
        val c = searchAndCentre(act, "ljubl") { it.latitude < 47.0 }
        assertEquals(46.0569, c.latitude, 1e-4)
        assertEquals(14.5058, c.longitude, 1e-4)
    }

    /** Point sheet with "fetch location name" on: its name is the Photon (stand-in) address of the pressed point. */
    @Test
    fun thePointSheetIsNamedByReverseGeocoding() {
        prefs.edit().putBoolean("mrkr.fetch_loc", true).commit()
        val act = MainMap.open()
        val sheet = pointSheet(act)
        val name = sheet.requireView().findViewById<TextView>(ResourceIds.tvName)
        // The name is fetched in the background, so the sheet first shows something else; the wait
        // ends when the address arrives.
        idleUntil { name.text.toString() == "Innsbruck, Austria" }
        assertEquals("Innsbruck, Austria", name.text.toString())
        // The request must carry the pressed point's longitude, the map centre set in the
        // preferences, 11_404_100 read as 11.4041.
        assertTrue(SearchServerStub.requests.any { it.startsWith("/photon/reverse?lon=11.4041") })
    }

    /** Coordinates screen: the typed point's Nominatim (stand-in) address is shown and suggests the waypoint's name and description. */
    @Test
    @org.robolectric.annotation.Config(shadows = [SpinnerAsOnDevice::class])
    fun theCoordinatesScreenSuggestsNameAndDescriptionFromTheAddress() {
        val map = MainMap.open()
        val act = org.robolectric.Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java,
            android.content.Intent(map, AddWaypointFromCoordinatesActivity::class.java)).setup().get()
        act.findViewById<android.widget.EditText>(R.id.lat_edittext).setText("52.517")
        act.findViewById<android.widget.EditText>(R.id.lon_edittext).setText("13.3889")
        val parse = act.findViewById<android.view.View>(R.id.act_add_wp_parse_btn)
        // The first click parses the typed point and fetches its address; the second click, below,
        // opens the name dialog with suggestions drawn from that address.
        parse.performClick()
        val adr = act.findViewById<TextView>(R.id.address_result_tv)
        idleUntil { adr.text.toString() == "Berlin, Berlin, Germany" }
        assertEquals("Berlin, Berlin, Germany", adr.text.toString())
        parse.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<EnterMultiTextDialogFragment>().single()
        // the description is the address without its first part (its last part joined by a comma)
        assertEquals(listOf("Berlin", "Berlin, Germany"), dlg.requireArguments().getStringArray("text.sugs")!!.toList())
    }

    /** Point sheet with "fetch height" on: the web API (stand-in over HTTPS, pinned certificate) gives its elevation. */
    @Test
    fun thePointSheetShowsTheHeightOfThePoint() {
        prefs.edit().putBoolean("mrkr.fetch_height", true).commit()
        val act = MainMap.open()
        val sheet = pointSheet(act)
        val tv = sheet.requireView().findViewById<TextView>(ResourceIds.tvElevation)
        idleUntil { tv.text.isNotEmpty() }
        val c = act.getMapView().getMapCenter()
        val h = String.format(java.util.Locale.ROOT, "%.1f", WebApiStub.heightAt(c.latitude, c.longitude)).toDouble()
        assertEquals(app.getString(StringRes.elevation) + ": " + UnitFormatter.formatMeters(h, null).formatWithValue(app), tv.text.toString())
    }

    /** City labels (overlay 102): the map draws the names of the cities of cities.db in view. */
    @Test
    fun theMapDrawsCityLabels() {
        val act = MainMap.open()
        // Looks the overlay up by its id on the map's overlay manager; the draw below must then
        // show its labels.
        act.overlayManager!!.getOverlay(102)
        val drawn = ArrayList<String>()
        // A Canvas whose drawText only records the text, so the test sees which names are drawn
        // and not pixels.
        val canvas = object : Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                drawn += text
            }
        }
        // City data loads in the background, so the map is drawn again until Innsbruck appears;
        // Berlin lies outside the view and must never be drawn.
        idleUntil { act.getMapView().draw(canvas); drawn.contains("Innsbruck") }
        assertTrue(drawn.toString(), drawn.contains("Innsbruck") && !drawn.contains("Berlin"))
    }

    /** Altitudes for points (MapWebApi.fillAltitudes): each point gets the web API's height. */
    @Test
    fun altitudesAreFilledFromTheWebApi() {
        val points = listOf(GeoPoint(47.25, 11.35), GeoPoint(47.3, 11.5))
        MapWebApi.fillAltitudes(app, points)
        // fillAltitudes writes the heights into the given points, so the same list is read after
        // the call.
        assertEquals(WebApiStub.heightAt(47.25, 11.35)!!, points[0].altitude.toDouble(), 0.1)
        assertEquals(WebApiStub.heightAt(47.3, 11.5)!!, points[1].altitude.toDouble(), 0.1)
    }

    /** Outside the web API's data the height request ends in its error message, and fillAltitudes throws. */
    @Test(expected = org.json.JSONException::class)
    fun altitudesOutsideTheDataAreAnError() {
        // No assertion: the test passes only if the call throws JSONException.
        MapWebApi.fillAltitudes(app, listOf(GeoPoint(10.0, 10.0)))
    }

    // rules

    private val innsbruck = geo2.BoundingBox(47.3, 11.5, 47.2, 11.3)

    /**
     * A Location with only latitude and longitude set, used both as the device location and for
     * distanceTo.
     */
    private fun at(lat: Double, lon: Double) = android.location.Location("test").apply { latitude = lat; longitude = lon }

    /** Photon's GeoJSON: the title is name and street, the text under it district, city and country. */
    @Test
    fun photonResultsAreReadFromTheirGeoJson() {
        // The box, 47.2 to 47.3 N and 11.3 to 11.5 E, is handed to the provider as the area to
        // search.
        val r = geo.search.PhotonSearchProvider().search(app, "Goldenes", innsbruck)!!.single()
        assertEquals("Goldenes Dachl, Herzog-Friedrich-Straße", r.title)
        assertEquals("Altstadt, Innsbruck, Austria", r.description)
        assertEquals(47.2686, r.latitude, 1e-7)
        assertEquals(11.3933, r.longitude, 1e-7)
    }

    /** Nominatim's JSON: the display name is the title, class and type the text under it. */
    @Test
    fun nominatimResultsAreReadFromTheirJson() {
        val r = geo.search.NominatimSearchProvider().search(app, "hauptbahnhof", innsbruck)!!.single()
        assertEquals("Innsbruck Hauptbahnhof, 7 Südtiroler Platz, Wilten, Innsbruck, Tyrol, Austria", r.title)
        assertEquals("Railway, Station", r.description)
        assertEquals(47.2633, r.latitude, 1e-7)
    }

    /** Reverse addresses: Photon puts street and number before the area; Nominatim's names are shortened by their parts. */
    @Test
    fun reverseAddressesAreComposedFromTheirParts() {
        val json = org.json.JSONObject("""{"features":[{"properties":{"street":"Gilmstraße","housenumber":"5","district":"Innere Stadt","city":"Innsbruck","country":"Austria"}}]}""")
        assertEquals("Gilmstraße 5, Innere Stadt, Innsbruck, Austria", geo.search.PhotonReverseGeocoder().parseAddress(json))
        // Returns the address with its first part dropped: "Alster, Nürnberg, Bayern, Deutschland"
        // becomes "Nürnberg, Bayern, Deutschland".
        assertEquals("Nürnberg, Bayern, Deutschland", geo.search.NominatimReverseGeocoder.truncateToLength("Alster, Nürnberg, Bayern, Deutschland", 40))
        val adr = org.json.JSONObject("""{"suburb":"Entennest","city_district":"Entennest","county":"Pöpennest"}""")
        // suburb and city_district are both "Entennest", so joinDistinct writes that name once,
        // followed by the county.
        assertEquals("Entennest, Pöpennest", geo.search.NominatimReverseGeocoder.joinDistinct(adr, "suburb", "city_district", "county"))
    }

    /** Coordinates: decimal pairs within range only; degrees, minutes and seconds with hemispheres. */
    @Test
    fun coordinateTextsAreParsed() {
        val coords = geo.search.CoordinateSearchProvider()
        assertEquals(-33.8688, coords.search(app, "-33.8688 151.2093", innsbruck)!!.single().latitude, 1e-9)
        // Latitude 91.5 is beyond 90, so the provider returns null, not an empty list.
        assertEquals(null, coords.search(app, "91.5, 10.0", innsbruck))
        val dms = geo.search.LatLngSearchProvider().search(app, "48°8'12\"N, 11°34'30\"E", innsbruck)!!.single()
        // 48 + 8/60 + 12/3600 = 48.136667 and 11 + 34/60 + 30/3600 = 11.575.
        assertEquals(48.136667, dms.latitude, 1e-5)
        assertEquals(11.575, dms.longitude, 1e-5)
    }

    /** Bearing and distance from the device location: "90 1000" is 1 km east (the distance is no bearing, so one reading). */
    @Test
    fun bearingAndDistanceGiveThePointFromTheLocation() {
        // The device location is passed as the fourth argument; without one this provider would
        // have no starting point.
        val r = geo.search.BearingDistanceSearchProvider().search(app, "90 1000", innsbruck, at(47.0, 11.0))!!.single()
        assertEquals(47.0, r.latitude, 1e-4)
        assertEquals(1000f, at(47.0, 11.0).distanceTo(r.location), 1f)
    }

    /** Waypoints match where their name or description starts with the term, in any case; a word inside does not. */
    @Test
    fun waypointsMatchByTheStartOfNameOrDescription() {
        val store = WaypointStore.getInstance(app)
        store.insertWaypointRow(geo2.NamedLocation("Spring", 47.1, 11.1, 0L).apply { label2 = "Water all year" })
        store.insertWaypointRow(geo2.NamedLocation("Old well", 47.2, 11.2, 0L))
        val search = { t: String -> WaypointSearch().search(app, t, innsbruck, null).map { it.title } }
        // "WATER" matches the start of "Water all year" whatever the case, so the result is
        // "Spring", the waypoint's name.
        assertEquals(listOf("Spring"), search("WATER"))
        assertEquals(listOf("Old well"), search("old"))
        // "well" only appears inside "Old well", not at its start, so nothing matches.
        assertEquals(emptyList<String>(), search("well"))
    }

    /** With a location: nearby places join the search; results are sorted by distance in their category and labelled "1a", "1b", ... */
    @Test
    fun resultsNearALocationAreOrderedByDistanceAndLabelled() {
        MainMap.open()
        // With a location, the nearby provider joins the search, and its results are ordered by
        // distance from 47.2682, 11.3942.
        val cats = SearchManager.getInstance(app)!!.search(app, "Café", innsbruck, at(47.2682, 11.3942))
        val nearby = cats.single { it.category == "Nearby" }
        assertEquals(listOf("Café Munding", "Café Central"), nearby.results.map { it.title })
        assertEquals("+43 512 584118", nearby.results[0].phone)
        assertTrue(cats.size > 1)
        val ci = cats.indexOf(nearby) + 1
        // Labels are the category's 1-based position plus a letter in order: when Nearby is the
        // second category, its results are "2a" and "2b".
        assertEquals(listOf("${ci}a", "${ci}b"), nearby.results.map { it.label })
    }

    /** Without a location, titles equal to the term come first, then those starting with it, then those containing it. */
    @Test
    fun resultsWithoutLocationAreOrderedByRelevance() {
        val titles = listOf("Bar Innsbruck", "Innsbruck Hauptbahnhof", "Innsbruck", "Alpenzoo")
        val sorted = titles.map { geo.search.SearchResult("p", it, 0.0, 0.0) }.sortedWith(SearchManager.RelevanceComparator("innsbruck"))
        // "Innsbruck" equals the term, "Innsbruck Hauptbahnhof" starts with it, "Bar Innsbruck"
        // contains it and "Alpenzoo" does not, which gives this order.
        assertEquals(listOf("Innsbruck", "Innsbruck Hauptbahnhof", "Bar Innsbruck", "Alpenzoo"), sorted.map { it.title })
    }

    /** Offline only the providers that need no network answer: the city is found, the online services are not asked. */
    @Test
    fun offlineTheOnlineServicesAreNotAsked() {
        MainMap.open()
        offline()
        // Requests from earlier tests are cleared, so the list below holds only what this search
        // sent.
        SearchServerStub.requests.clear()
        val cats = SearchManager.getInstance(app)!!.search(app, "Innsbruck", innsbruck, null)
        assertEquals("Innsbruck", cats.flatMap { it.results }.first { it.provider == app.getString(StringRes.citySearchLabel) }.title)
        // An empty list: offline, not a single request reached the search servers.
        assertEquals(emptyList<String>(), SearchServerStub.requests.toList())
    }

    /** A search service that does not answer gives no results; the others' results still come, under their categories. */
    @Test
    fun aServiceThatDoesNotAnswerLeavesTheOthersResults() {
        MainMap.open()
        // Only Photon is pointed at the closed port; Nominatim still answers from the test server.
        System.setProperty("mapapp.photon.url", "http://127.0.0.1:9") // nothing listens there
        val cats = SearchManager.getInstance(app)!!.search(app, "hauptbahnhof", innsbruck, null)
        assertEquals(listOf(app.getString(resources.StringRes.nominatimSourceName)), cats.map { it.category })
        // With a single category the labels are plain numbers, "1", not "1a" as with several.
        assertEquals(listOf("1"), cats.single().results.map { it.label }) // one category: the results are numbered
    }
}
