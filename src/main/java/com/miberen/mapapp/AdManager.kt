/*
 * Holds the per-app parts behind many accessor names: each alias returns mainActivityClass,
 * getOverlay or getAdController, so a subclass supplies one implementation and every screen gets
 * the same answer. Store links are built from storePackage, with the market scheme for the store
 * app and the web page for a browser. The layer database is seeded by initDatabase, which writes a
 * version row and then one row per built-in layer class, each instantiated through
 * createLayerInstance; upgradeDatabase only records the new version. Layer plugins are resolved by
 * class name through a small synchronised cache. routeProviders uses the mapapp.routing.url system
 * property when it is set and the built URL otherwise.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.location.LocationProviderFactory
import consent.ConsentManager

/**
 * The app specific parts (main activity, billing overlay, ads and consent), one concrete subclass per app, loaded by
 * [MapAppSpecificsProvider].
 */
abstract class AdManager {

    /** The main map activity the start activity launches. */
    abstract val mainActivityClass: Class<out Activity>

    /** The names other screens give [mainActivityClass], which also takes their view and route requests. */
    val mapActivity: Class<out Activity> get() = mainActivityClass

    /**
     * Each alias reads mainActivityClass on every call, so an override is seen by all of them.
     */
    fun mapActivityClass(): Class<out Activity> = mainActivityClass

    fun getMapActivityClass(): Class<out Activity> = mainActivityClass

    fun getRouteActivity(): Class<out Activity> = mainActivityClass

    /** The billing overlay that tells which features are purchased. */
    abstract fun getOverlay(app: Application): MapOverlay

    /** The names other screens give [getOverlay]. */
    fun getMapOverlay(app: Application): MapOverlay = getOverlay(app)

    /**
     * Every alias calls getOverlay again; whether callers share one overlay depends on the
     * subclass.
     */
    fun getInitializer(app: Application): MapOverlay = getOverlay(app)

    fun createInitializer(app: Application): MapOverlay = getOverlay(app)

    fun getAppInitializer(app: Application): MapOverlay = getOverlay(app)

    /** The overlay the About screen names, where it is a tool item. */
    fun getAdItem(app: Application): MapOverlay? = getOverlay(app)

    /** The names other screens give [getAdController]. */
    fun resolveSpecifics(ctx: Context): AdHelper? = getAdController(ctx)

    /**
     * Null where the subclass shows no ads, so callers have to check.
     */
    fun createAdHelper(ctx: Context): AdHelper? = getAdController(ctx)

    /** The ads of the free version, or null where the app shows none. */
    abstract fun getAdController(ctx: Context): AdHelper?

    /** How likely the rating prompt shows when no ad is shown, from 0 to 1. */
    abstract fun getBannerProbability(): Double

    /** Whether the in-app review may be asked for. */
    abstract val isEnabled: Boolean

    /** Asks the store for the in-app review flow; [cb] tells whether it was launched. */
    abstract fun requestReview(activity: Activity, cb: (result: Boolean) -> Unit)

    /** The modules listed in the app's status screen. */
    abstract fun createModules(app: Application): Array<ComponentLifeCycleAware<*>>?

    /** The ads consent state, or null where no consent is needed. */
    abstract fun getConsentState(ctx: Context): Any?

    /** Placeholder bases that are still to be set up; null or empty when there are none. */
    abstract fun getPlaceholderBases(app: Application): List<PlaceholderBase>?

    /** The app's id in the store. */
    abstract val storePackage: String

    /** The app's page in the store app. */
    fun getStoreUri(): Uri = Uri.parse("market://details?id=$storePackage")

    /** The app's page on the store's web site. */
    fun getStoreUrl(): String? = "https://play.google.com/store/apps/details?id=$storePackage"

    /** The web page the link dialog names. */
    val url: String? get() = getStoreUrl()

    /** Where the upgrade button leads. */
    fun getUpgradeUri(): Uri = getStoreUri()

    /** Where the link button of the licence check screen (LCFActivity) leads: the app's page in the store. */
    fun getLinkUri(): Uri = getStoreUri()

    /** Tells on the licence check screen (LCFActivity) that the check failed. */
    fun initLcfView(act: Activity) {
        // The activity's layout must already contain textview_bottom_info when this is called.
        act.findViewById<android.widget.TextView>(R.id.textview_bottom_info).setText(R.string.licenseCheckFailed)
    }

    /** The link dialog shows first where no store app can open [getStoreUri]. */
    fun shouldShowLinkInfo(act: Activity): Boolean =
        act.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, getStoreUri()), 0) == null

    /** The billing overlay as the tool item the upgrade dialog runs. */
    fun getToolItem(app: Application): MapOverlay = getOverlay(app)

    /**
     * Created on first use and then shared by both getters for the life of this object.
     */
    private val locationProviders by lazy { LocationProviderFactory() }

    /** The reference systems the grids and coordinate formats offer. */
    fun getCrsSupport(ctx: Context): CrsSupport = CrsSupport.getInstance()

    /**
     * ctx is not read; both names give the same result.
     */
    fun resolveProjection(ctx: Context): CrsSupport = CrsSupport.getInstance()

    /** Layer classes (TiledMapLayer class names) that only the pro version opens. */
    open fun restrictedLayerClassNames(): Collection<String> = emptyList()

    /** The EPSG codes offered as Proj4 coordinate formats; null where none are. */
    open fun epsgCodes(): List<Int>? = null

    /**
     * One consent manager per object, made on first use; consentManager ignores its ctx and always
     * returns this one.
     */
    private val consent by lazy { ConsentManager() }

    /** The consent manager the coordinate formats submit their request to. */
    fun consentManager(ctx: Context): ConsentManager = consent

    /** Creates the location providers the app can use. */
    fun locationProviderFactory(): LocationProviderFactory = locationProviders

    fun getLocationProviderFactory(): LocationProviderFactory = locationProviders

    /** The version of the cities database in the assets. */
    fun getCitiesDbVersion(): Int = 1

    /** The version of the layer set this app ships; a newer one than the stored meta row upgrades the layer database. */
    open fun getDatabaseVersion(): Int = 1

    /** Fills a freshly created layer database: records the shipped layer set version in layers_meta. */
    open fun initDatabase(ctx: Context, db: SQLiteDatabase) {
        // Writes the version row first, then the built-in layer rows.
        writeLayersMeta(db, getDatabaseVersion())
        writeBuiltInLayers(ctx, db)
    }

    /** Upgrades the layer set of the layer database from [oldVersion] to [newVersion] by recording the new version. */
    open fun upgradeDatabase(ctx: Context, db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Layer rows are left as they are; only a new version row with the current time is added.
        writeLayersMeta(db, newVersion)
    }

    private fun writeLayersMeta(db: SQLiteDatabase, version: Int) {
        val cv = ContentValues()
        // Each call inserts a new row instead of updating one, so the table gains a row per
        // creation and per upgrade; for example, creating at 1 and then upgrading to 2 leaves two
        // rows.
        cv.put("version", version)
        cv.put("time", System.currentTimeMillis())
        db.insert("layers_meta", null, cv)
    }

    /** Creates a fresh, not yet initialized instance of the layer class [clazz]. */
    open fun <T : TiledMapLayer> createLayerInstance(clazz: Class<T>): T = clazz.getDeclaredConstructor().newInstance()

    /** Sets up the app specific parts at start. */
    abstract fun setup(ctx: Context)

    /** Releases what [setup] and the overlays hold. */
    abstract fun reset()

    // members the map-interaction code calls (helper "interaction")

    /** The routing services of these specifics: the app's routing server (url id 7; "mapapp.routing.url" points it elsewhere). */
    open val routeProviders: List<routing.RouteProvider>?
        get() = listOf(routing.ServerRouteProvider(System.getProperty("mapapp.routing.url") ?: AtlUrlBuilder(0).buildUrl(7)))

    /** The search providers these specifics add to the built-in ones: the app's own waypoints. */
    open fun resolveProviders(ctx: Context): List<geo.search.SearchProvider> = listOf(WaypointSearch())

    /** The screen that shows a list of search results on the map: the map activity. */
    val searchResultsActivity: Class<out Activity>
        get() = mainActivityClass

    /** The layer classes the layer lists mark as pro layers: those only the pro version opens. */
    open fun getEnabledLayerClasses(): Collection<String> = restrictedLayerClassNames()

    /** The layer plugins the add-layer menu and the map import offer: feature id to layer class name. */
    protected open val featureClassNames: Map<String, String> =
        mapOf("tc.mpsfrg" to "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo")

    /**
     * Maps a feature id to its resolved class; every access synchronises on the map itself, which
     * refresh and getFeature both do.
     */
    private val resolvedFeatures = HashMap<String, Class<*>?>()

    /** Forgets the resolved features, so that [getFeature] looks them up again. */
    fun refresh() {
        // Locks the same map that getFeature uses, so a lookup never sees it half cleared.
        synchronized(resolvedFeatures) { resolvedFeatures.clear() }
    }

    /** The layer class of the feature [id], or null where the app has none. */
    fun getFeature(id: String): Class<*>? = synchronized(resolvedFeatures) {
        // getOrPut treats a stored null as absent, so an id with no class, or whose class failed
        // to load, is looked up again on every call; only classes that were found are cached.
        resolvedFeatures.getOrPut(id) {
            // An id with no entry in featureClassNames resolves to null without touching the class
            // loader.
            featureClassNames[id]?.let {
                try {
                    // Class.forName also initialises the class; errors other than
                    // ClassNotFoundException propagate to the caller.
                    Class.forName(it)
                } catch (e: ClassNotFoundException) {
                    null
                }
            }
        }
    }

    /** The name the map import gives [getFeature]. */
    fun classFor(id: String): Class<*>? = getFeature(id)

    /** A new instance of the layer class [cls], to ask it about the files it opens. */
    fun layerFor(cls: Class<*>): Any = cls.getDeclaredConstructor().newInstance()

    /** The billing component the layer wizards ask whether a feature (its flag) is purchased. */
    fun getBillingComponent(app: Application): FeatureLicense = FeatureLicense(getOverlay(app))

    /** Answers [checkLicense] from the billing overlay's enabled feature flags. */
    class FeatureLicense(private val overlay: MapOverlay) {
        // Asks the overlay on each call with flag as a MapOverlay feature bit; nothing is cached.
        fun checkLicense(act: Activity, flag: Int): Boolean = overlay.isEnabled(act, flag)
    }

    // members the lists and the import call (helper "lists")

    /** The screen that shows a stored measurement ("com.miberen.view.what" = "measurement"): the map. */
    fun getMeasurementActivityClass(): Class<out Activity> = mainActivityClass

    /** The track list, which the import opens after tracks came in (ImportGeoDataActivity). */
    fun getTrackListActivityClass(ctx: Context): Class<out Activity> = com.miberen.mapapp.lists.TrackListActivity::class.java

    /** The waypoint list the import opens. */
    fun getWaypointListActivityClass(ctx: Context): Class<out Activity> = WaypointListFragmentActivity::class.java

    /** The route list the import opens; looked up by name while it is out of the build (README, "Files left out"). */
    fun getRouteListActivityClass(ctx: Context): Class<out Activity> = com.miberen.mapapp.lists.RouteListActivity::class.java

    /**
     * Class.forName throws for an unknown name, and asSubclass throws ClassCastException for a
     * class that is not an Activity.
     */
    private fun listScreen(className: String): Class<out Activity> = Class.forName(className).asSubclass(Activity::class.java)

    // members the map screen calls (helper "mapview")

    /**
     * Writes the built-in layers ([builtInLayerClasses]) into a fresh layer database, each as its class, label,
     * cache name, tile file extension, zoom levels and overlay flag. They ask the app's web API for their tile
     * servers (MapWebApi; the system property "mapapp.webapi.url" points it at another server).
     */
    protected open fun writeBuiltInLayers(ctx: Context, db: SQLiteDatabase) {
        // Rows are inserted in list order, one per class.
        for (cls in builtInLayerClasses()) {
            // Reflection errors, such as a missing no-argument constructor, propagate and stop the
            // remaining inserts.
            val layer = createLayerInstance(cls)
            val cv = ContentValues()
            cv.put("class", cls.name)
            cv.put("label", layer.getLocalizedLabel(ctx))
            // Every built-in layer lands in the Online category and is marked as not user defined.
            cv.put("category", "Online")
            // Trims one trailing slash, so "osm/" becomes "osm"; a null cache dir is stored as
            // null.
            cv.put("lc_name", layer.cacheDir?.removeSuffix("/"))
            cv.put("img_ext", layer.imgFileExt)
            cv.put("min_zoom", layer.minZoomLevel)
            cv.put("max_zoom", layer.maxZoomLevel)
            // Booleans are stored as 1 or 0.
            cv.put("overlay", if (layer.tiledOverlay) 1 else 0)
            cv.put("bulkdownload", if (layer.isCacheable) 1 else 0)
            cv.put("user_defined", 0)
            db.insert("layers", null, cv)
        }
    }

    /** The built-in online layers of the first commit, the first base layer (OpenStreetMap) opening at the first start. */
    open fun builtInLayerClasses(): List<Class<out TiledMapLayer>> = listOf(
        AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo::class.java,
        AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java,
        AtlTileCacheInfo.OCMTCInfo::class.java,
        AtlTileCacheInfo.OutdoorsTCInfo::class.java,
        AtlTileCacheInfo.LandscapeTCInfo::class.java,
        AtlESRITileCacheInfo.ESStreetTC::class.java,
        AtlESRITileCacheInfo.ESTopoTC::class.java,
        AtlESRITileCacheInfo.ESSatTC::class.java,
        AtlBingTileCacheInfo.BRoadTC::class.java,
        AtlBingTileCacheInfo.BAerialTC::class.java,
        AtlGoogleTileCacheInfo.GRoadTC::class.java,
        AtlGoogleTileCacheInfo.GTerrTC::class.java,
        AtlGoogleTileCacheInfo.GSatTC::class.java,
        AtlEarthAtNightTileCacheInfo::class.java,
        AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java,
        AtlTileCacheInfo.WaymarkedTrailsHikingTiledOverlay::class.java,
        AtlTileCacheInfo.WaymarkedTrailsCyclingTiledOverlay::class.java,
        AtlTileCacheInfo.AtlHillshadingOverlay::class.java,
        AtlTileCacheInfo.AtlContourLinesOverlay::class.java,
        com.miberen.mapapp.layers.DKOrthoImgMapLayer::class.java,
        com.miberen.mapapp.layers.DKKort25MapLayer::class.java,
        com.miberen.mapapp.layers.DKSkaermkortMapLayer::class.java,
        com.miberen.mapapp.layers.HistoricTopo25PreussenMapLayer::class.java,
        com.miberen.mapapp.layers.HistoricTopo1953MapLayer::class.java,
        com.miberen.mapapp.layers.HistoricTopo1980MapLayer::class.java,
    )

    // members the map-interaction code calls (helper "interaction")

    /** Counts the uses of the features named by their flag bits (MapOverlay's flags), in the default preferences. */
    fun getFeatureUsage(app: Application): FeatureUsage = FeatureUsage(app)

    class FeatureUsage(private val app: Application) {
        fun reportUsage(ctx: Context, flag: Int) {
            val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
            // Reads the count under feature.usage.<flag> and writes it back plus one, so flag 4
            // stored as 2 becomes 3, and apply saves in the background. ctx is not read; the
            // application's default preferences are used.
            prefs.edit().putInt("feature.usage.$flag", prefs.getInt("feature.usage.$flag", 0) + 1).apply()
        }
    }

    // members the marker settings call (helper "shapesmarkers")

    /** The store of the markers drawn on the map (MarkerPrefsFragment). */
    fun getStore(ctx: Context): markers.MarkerTypes.Store = markers.MarkerTypes.Store(ctx)
}

/** The name the billing code gives the same type. */
typealias BillingComponent = AdManager

/** The name the billing code gives [MapAppSpecificsProvider]. */
typealias BillingComponentProvider = MapAppSpecificsProvider
