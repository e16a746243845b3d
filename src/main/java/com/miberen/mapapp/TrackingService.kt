/*
 * Runs a bound, sticky service that turns location updates and compass headings into the state of
 * several modes (track recording, locate me, goto, routing along a stored route and navigation),
 * kept as one bit set, and reports positions, state changes, route progress and finished tracks to
 * registered callbacks. Clients call TrackingBinder: a start method sets a mode's waiting bit,
 * starts location updates and a notification, and a later fix moves the mode to its active bit.
 * onLocationUpdate hands each fix to a single-thread executor, which updates speed, bearing,
 * distances, targets and the recorded track before broadcasting. Stop methods clear bits and stop
 * updates once no mode needs them, and counters are saved to private preferences in onDestroy and
 * read back in onCreate.
 */
package com.miberen.mapapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.SensorManager
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.LifecycleService
import androidx.preference.PreferenceManager
import app.dialog.TextPair
import app.dialog.NotificationInfo
import app.geo.DateFormatter
import app.geo.DeviceUtils
import app.geo.LocationFactory
import app.geo.LocationTracker
import app.geo.applyLocation
import app.geo.Logger
import app.geo.Measurement
import app.geo.AreaCalculator
import app.geo.StringUtils
import app.geo.UnitFormatter
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointDatabase
import app.location.LocationManagerProvider
import app.location.LocationProvider
import app.navigation.NavigableRoute
import app.navigation.NavigationEngine
import app.navigation.NavigationState
import app.navigation.NavigationStatus
import common.StringRes
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.Orientation
import geo2.TrackInfo
import geo2.TrackStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ResStrings
import java.util.concurrent.Executors

/**
 * Acts as its own listener for location updates (onLocationUpdate), heading changes from
 * LocationTracker (onHeadingChanged), audio focus, text-to-speech setup and changes to the default
 * preferences; LifecycleService supplies the lifecycleScope used when a recorded track is saved.
 */
class TrackingService : LifecycleService(), LocationProvider.LocationUpdateListener, LocationTracker.TrackerListener,
    AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Recorded time in ms from the recording stretches before the last pause; elapsedTime adds the
     * running stretch measured from timeTrackStart.
     */
    private var timeTrackSoFar = 0L

    /**
     * State value last sent by broadcastStateChange, which sends nothing while state still equals
     * it; the fix handler reads it to see which modes were already active before a promotion.
     */
    private var lastFiredState = 0

    /**
     * Wall-clock ms when the current recording stretch began; set on start, resume and promotion,
     * and also the start of the three-minute wait before autostop is checked.
     */
    private var timeTrackStart: Long = 0

    /**
     * Mirrors the preference cb_beep_on_fix (default true) and is kept current by
     * onSharedPreferenceChanged; it gates the sound in playSound, and the sound pool is only
     * created when it is true in onCreate.
     */
    private var beepOnFix: Boolean = false

    private var locationProvider: LocationProvider? = null
    /**
     * Set by a successful startGPSListener and cleared by stopLocateMeTracking; while true,
     * startGPSListener returns 2 without starting anything.
     */
    private var locateMeActive: Boolean = false
    private var trackRecordDb: TrackDatabase? = null
    /**
     * Goto target created by startGoto; its id backs waypointId and gotoWaypointId, and its label
     * is the first choice for stopName.
     */
    private var currentStop: NamedLocation? = null

    /**
     * Time of the last heading-only broadcast; onHeadingChanged sends at most one every 300 ms.
     */
    private var lastStateBroadcast = 0L

    /**
     * The fix handled just before the current one; it gives the time step for acceleration and the
     * other end of the segment checked in isNearStop.
     */
    private var previousLocation: Location? = null
    /**
     * Last point written to the recorded track; the next point is written only once a fix lies at
     * least 4 m from it, and null makes the next fix be written unconditionally.
     */
    private var lastFixLocation: Location? = null

    /**
     * Progress along the stored route while routing runs; null when no routing is set up, which
     * makes remainingDistance and routeDistance return 0.
     */
    private var routeHolder: RouteTracker? = null
    /**
     * True once startForeground has been called; the first mode started uses the foreground
     * notification, later ones post under their own ids.
     */
    private var foregroundActive = false
    private var channelCreated: Boolean = false
    /**
     * One worker thread, so fixes are processed strictly in arrival order and never concurrently
     * with each other.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Wall-clock ms of the first fix after a reset, 0 meaning not started; averageSpeed divides by
     * the time since it, and stopTrackRecord folds that time into speedTimeOld.
     */
    private var startTime: Long = 0
    private val routeTracker = LocationFix().apply { valid = false }

    /**
     * Default shared preferences, assigned in onCreate; the preference reads in startGPSListener
     * and onDestroy depend on it being set.
     */
    private lateinit var appPreferences: SharedPreferences

    /**
     * Time the last sound was played; playSound refuses to play again within 2 s of it.
     */
    private var lastSoundTime: Long = 0

    /**
     * Unfiltered speed in m/s of the latest fix, which is also the speed written with each
     * recorded point.
     */
    private var rawSpeed = 0f
    private var speedMs = 0f
    private var acceleration = 0f
    private var maxSpeed = 0f
    /**
     * Highest filtered speed since startTrackRecord; maxSpeed, unlike this, is persisted and only
     * cleared by resetValues(4).
     */
    private var maxSpeedSession = 0f
    /**
     * speedSum and speedTimeOld hold the distance in metres and time in ms of finished stretches;
     * averageSpeed falls back to their ratio when no active mode has distance of its own.
     */
    private var speedSum = 0f
    private var speedTimeOld: Long = 0
    private var extraStat = 0f

    /**
     * Copy handed out by the binder's filter property; the same object is overwritten on each
     * call, so callers must not keep it.
     */
    private val filterCopy = Orientation()
    private val broadcastFilterCopy = Orientation()
    /**
     * Bearing derived from consecutive fixes by updateBearing, with accuracy set to the category
     * from computeStopCategory.
     */
    private val bearingFilter = Orientation(Orientation.OrientationSource.GPS_DELTA)
    /**
     * Compass heading fed by onHeadingChanged; starting at accuracy 0 (SENSOR_STATUS_UNRELIABLE)
     * keeps it from being treated as high accuracy before a reading arrives.
     */
    private val sensorFilter = Orientation(Orientation.OrientationSource.MAG_SENSOR).apply {
        accuracy = 0
    }

    /**
     * Distance in metres and bearing in degrees from the latest fix to the goto or route target,
     * recomputed on each fix while one of those runs.
     */
    private var distanceToTarget: Float = 0.toFloat()
    private var bearingToTarget: Float = 0.toFloat()
    /**
     * Only written by stopTrackRecord, as the end time of the stretch folded into speedTimeOld.
     */
    private var timeTrackMs: Long = 0

    /** TRACK / NAV RELATED. */
    private var currentLocation: Location? = null
    /**
     * Distance since the last reset, persisted in prefs; while recording it must reach 1000 m
     * before autostop is checked, and resetSpeed clears it only when no mode runs.
     */
    private var distanceAccum = 0f
    /**
     * Total length, persisted and cleared only by resetValues with bit 1; every counted movement
     * is added to it.
     */
    private var lengthTotal = 0f
    /**
     * Location form of targetStop built by setTargetStop, used for distance and bearing to the
     * next route point.
     */
    private var targetLocation: Location? = null
    private var gotoLocation: Location? = null
    /**
     * Anchor for counting distance while not recording; it moves only when a moving fix lies more
     * than 4 m from it.
     */
    private var distanceRefLocation: Location? = null
    /**
     * Distance of the current stretch; averageSpeed divides it by the seconds since startTime, and
     * stopTrackRecord adds it to speedSum.
     */
    private var distanceTrack = 0f

    // reference fix for the bearing computed from consecutive positions
    private var lastBearingLocation: Location? = null

    /**
     * Single binder instance returned by every onBind; ActionReceiver and the autostop logic call
     * the same object.
     */
    private val binder = TrackingBinder()

    /**
     * Every broadcast holds this list's monitor, because beginBroadcast and finishBroadcast calls
     * on a RemoteCallbackList must not overlap.
     */
    private val callbackList = RemoteCallbackList<TrackingCallback>()

    /**
     * Started in onCreate with this service as listener, delivering compass headings to
     * onHeadingChanged; stopped in onDestroy.
     */
    private var locationHelper: LocationTracker? = null

    /**
     * Main-looper handler created in onStartCommand; toasts from the worker thread are posted
     * through it, and are dropped while it is still null.
     */
    private var handler: Handler? = null

    private var vibrateEnabled: Boolean = false
    private lateinit var vibrator: Vibrator

    private var soundPool: SoundPool? = null

    private var pauseSoundId = 0
    private var fixSoundId = 0

    /**
     * Created lazily by startRoute; speakText does nothing while it is null.
     */
    private var textToSpeech: TextToSpeech? = null

    /**
     * onHeadingChanged sends a heading-only broadcast only when more than 3 s have passed since
     * this time.
     */
    private var lastBroadcastTime = -1L // the last time the location was send to the client

    /**
     * wasMoving holds the previous value of isMoving so the fix handler can detect the moment
     * movement starts or stops.
     */
    private var wasMoving: Boolean = false
    private var isMoving: Boolean = false
    /**
     * Time the current stop began, 0 before any stop; totalTime adds the running stop to
     * movingTimeMs.
     */
    private var stoppedAt = 0L
    /**
     * Sum of the durations of stops that have ended, added when movement resumes.
     */
    private var movingTimeMs = 0L

    /**
     * Radius in metres from pref_goto_stop_dist within which goto ends by itself; -1 turns this
     * off.
     */
    private var gotoStopDistance = -1

    /**
     * Supplies distanceToSegment for the autostop check in isNearStop.
     */
    private val stopDetector = AreaCalculator()
    private var targetStop: GeoPoint? = null
    private lateinit var audioMan: AudioManager

    /**
     * notificationIdA is the mode whose notification occupies the foreground id 11; -1 when none.
     */
    private var notificationIdA = -1
    /**
     * Mode id of a notification posted under its own id because the foreground one was already
     * taken; -1 when none.
     */
    private var notificationIdB = -1

    /**
     * Reused points for isNearStop, so each check allocates nothing; only the worker thread uses
     * them.
     */
    private val tmpLocA = GeoPoint()
    private val tmpLocB = GeoPoint()
    private val tmpLocC = GeoPoint()

    private var actionReceiver: BroadcastReceiver? = null

    private var navigationEngine: NavigationEngine? = null
    private var navRoute: NavigableRoute? = null

    private val supportsLocateMe: Boolean = true

    private val distanceFormat = Measurement()

    /**
     * Whether location updates are running for the active modes; changed only inside the
     * synchronized initGpsListener and stopGpsListener.
     */
    private var gpsListening: Boolean = false

    /**
     * Private preferences file named after this class, holding the counters and the paused flag;
     * created on first use.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences(javaClass.name, Context.MODE_PRIVATE)
    }

    /**
     * Last request built by requestAudioFocus on Android O and later, kept so abandonAudioFocus
     * can release the same request.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Bit set of the running modes:
     * 2 track record waiting for a fix, 128 track recording, 256 track record paused,
     * 4 locate me waiting for a fix, 4096 locate me active,
     * 16 goto waiting for a fix, 512 goto active,
     * 32 routing waiting for a fix, 1024 routing active,
     * 64 navigation waiting for a fix, 2048 navigation active.
     */
    private var state = 0

    /**
     * minAccuracy is the radius that counts as reaching a stop, maxDistance both the nearest
     * candidate distance and the distance needed before autostop, minDuration the ms needed before
     * autostop, maxAccuracy the farthest candidate distance, and stopAccuracy the farthest stop
     * for the segment test.
     */
    private class DistanceThresholds(
        val minAccuracy: Float,
        val maxDistance: Double,
        val minDuration: Long,
        val maxAccuracy: Float,
        val stopAccuracy: Float
    )

    /**
     * 7.5 m hit radius, 1000 m, 180000 ms (three minutes), 500000 m and 100 m, in field order.
     */
    private val thresholds = DistanceThresholds(
        7.5F, 1000.0, 180000L, 500000.0F, 100f
    )

    /**
     * Autostop candidate found by findNearbyStops; toString returns the name so log lines show it.
     */
    class StopLocation(
        val location: Location,
        val name: String,
        val id: Long,
        val distance: Float // distance from my current location when the node was added to the array.
    ) {
        override fun toString(): String {
            return name
        }
    }

    /**
     * Orders candidates by ascending distance, for example 1200 m before 5000 m.
     */
    internal class TrackEntryComparator : Comparator<StopLocation> {
        override fun compare(o1: StopLocation, o2: StopLocation): Int {
            return compareValues(o1.distance, o2.distance)
        }

    }

    /**
     * Lives in the same process as its clients; its members read and write the enclosing service's
     * fields directly.
     */
    inner class TrackingBinder : Binder() {

        /**
         * Autostop candidates sorted nearest first; null when there are none, which turns autostop
         * off.
         */
        private var stopList: MutableList<StopLocation>? = null
        /**
         * Id of the stored route passed to startRouting; -1 before any route was started.
         */
        private var routeId = -1L
        private val recordId: Long get() = currentStop?.id ?: -1L
        private val maxSpeedValue: Float get() = maxSpeed

        /**
         * Returns the bit-mask set representing the current state of the [TrackingService].
         */
        val currentState: Int
            get() = state

        /** Return the elapsed track time. */
        val elapsedTime: Long
            get() {
                // While recording, finished stretches plus the running one: with 60000 ms so far
                // and a stretch begun 30000 ms ago it returns 90000; while paused or waiting (2 or
                // 256) only the stored sum, else 0.
                return if (hasState(128)) {
                    val curTime = System.currentTimeMillis()
                    curTime - timeTrackStart + timeTrackSoFar
                } else if (hasState(258)) {
                    timeTrackSoFar
                } else {
                    0L
                }
            }

        /** Accumulated time without movement, including the current stop. */
        val totalTime: Long
            get() {
                // While moving or before any stop only movingTimeMs; during a stop the running
                // stop is added, so 40000 ms plus a stop begun 5000 ms ago gives 45000.
                return if (isMoving || stoppedAt <= 0L) {
                    movingTimeMs
                } else {
                    val curTime = System.currentTimeMillis()
                    movingTimeMs + (curTime - stoppedAt)
                }
            }

        val sessionMaxSpeed: Float
            get() = maxSpeedSession

        val activeRouteId: Long
            get() = routeId

        val waypointId: Long
            get() = recordId

        val distanceValue: Float
            get() = distanceToTarget

        val bearingValue: Float
            get() = bearingToTarget

        val remainingDistance: Float
            get() {
                // With total T, remaining R and distance to target d it returns max(0, min(T, R -
                // d)): T=1000, R=400, d=50 gives 350.
                val holder = routeHolder ?: return 0F

                val distance = (holder.totalDistance - holder.remainingDistance + distanceToTarget).toFloat()

                val dist = Math.min(holder.totalDistance, holder.totalDistance - distance)

                return Math.max(0.0, dist).toFloat()
            }

        val currentSpeed: Float
            get() = speedMs

        val currentAcceleration: Float
            get() = acceleration

        val routeDistance: Float
            get() {
                val holder = routeHolder ?: return 0f
                // Same sum as remainingDistance: T - R + d, so T=1000, R=400, d=50 gives 650.
                return (holder.totalDistance - holder.remainingDistance + distanceToTarget).toFloat()
            }

        val lengthValue: Float
            get() = lengthTotal

        val distanceAccumValue: Float
            get() = distanceAccum

        val bearing: Float
            get() = bearingFilter.azimuth

        fun getStopList(): List<StopLocation>? {
            return stopList
        }

        fun setStopList(list: MutableList<StopLocation>?) {
            this.stopList = list
        }

        /**
         * Builds a filtered copy instead of removing in place; if nothing is left the list becomes
         * null, which turns autostop off.
         */
        fun removeStopLocations(wpIds: Set<Long>) {
            if (wpIds.isEmpty()) return

            val sl = stopList ?: return

            // Locks the list being replaced, so a concurrent caller may already see the new list
            // before this block ends.
            synchronized(sl) {
                val updatedSl = ArrayList<StopLocation>()

                for (sloc in sl) {
                    if (!wpIds.contains(sloc.id)) {
                        updatedSl.add(sloc)
                    }
                }

                stopList = if (updatedSl.isEmpty()) null else updatedSl
                Logger.logMessage("Updated Stop Locations: ")
                updatedSl.forEach { Logger.logMessage("StopLocation: $it") }
            }
        }

        val stopName: String?
            get() {
                // Uses the goto label first and falls back to the route holder's current label;
                // null when neither has one.
                val cs = currentStop
                if (cs != null) {
                    val name = cs.label
                    if (name != null) return name
                }
                val holder = routeHolder
                return holder?.currentLabel
            }

        val gotoTargetLocation: Location?
            get() = currentStop?.location

        /** Returns the recent fix or the best one known to the system. */
        private fun getBestLocation(): Location? {
            // A fix younger than five minutes (300000 ms) wins; an older one is replaced by the
            // factory's fix only if that is newer; without a last fix the factory's result is
            // returned as it is, possibly null.
            if (lastLocation != null) {
                val curTime = System.currentTimeMillis()
                if (curTime - lastLocation!!.time < 300000L) {
                    return lastLocation
                }
                val gpsLl = LocationFactory.currentLocation(this@TrackingService)
                if (gpsLl != null && gpsLl.time > lastLocation!!.time) {
                    return gpsLl
                }
            }
            return LocationFactory.currentLocation(this@TrackingService)
        }

        val lastLocation: Location?
            get() = currentLocation

        val navRouteValue: NavigableRoute?
            get() = navRoute

        val targetPoint: GeoPoint?
            get() = targetStop

        val filter: Orientation
            get() {
                // Bearing from movement while moving, compass otherwise; copied into filterCopy so
                // callers never hold the live filters.
                val src = if (isMoving) bearingFilter else sensorFilter
                filterCopy.copyFrom(src)
                return filterCopy
            }

        val averageSpeed: Float
            get() {
                // While locate me, routing, goto or recording is active (5760) and distance
                // exists, distanceTrack over whole seconds since startTime: 1200 m over 600 s
                // gives 2 m/s.
                if (hasState(5760) && distanceTrack > 0f) {
                    val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L
                    if (elapsedSeconds > 0L) return distanceTrack / elapsedSeconds
                }
                // Otherwise the stored totals: 5000 m over 2500000 ms gives 5000 / 2500 = 2 m/s; 0
                // when no time is stored.
                return if (speedTimeOld != 0L) speedSum / (speedTimeOld / 1000L) else 0f
            }

        val maxSpeedAtStart: Float
            get() = maxSpeedValue

        @Synchronized
        fun resetValues(type: Int) {
            if (type and 1 == 1) {
                distanceRefLocation = null
                lengthTotal = 0F
            }
            if (type and 2 == 2) {
                distanceRefLocation = null
                speedSum = 0F
                distanceTrack = speedSum
                speedTimeOld = 0L
                startTime = speedTimeOld
            }
            if (type and 4 == 4) {
                maxSpeed = 0f
            }
            if (type and 8 == 8) {
                extraStat = 0f
            }
        }

        /** Ends locate me and reports whether the state changed. */
        private fun cancelLocateMe(): Boolean {
            // Clears both locate me bits and stops its updates, then returns true only if a bit
            // was actually cleared.
            val oldState = state
            if (hasState(4)) {
                clearState(4)
            }
            if (hasState(4096)) {
                clearState(4096)
            }
            stopLocateMeTracking()
            cancelNotification(5)
            return oldState != state
        }

        private fun resetSpeed() {
            // 8064 covers every active or paused bit, so distanceAccum is cleared only when no
            // mode runs or is paused.
            if (hasState(8064)) {
                return
            }
            distanceAccum = 0F
        }

        /**
         * fromNavi skips the notification and starting location updates; every call ends locate me
         * and prepares text-to-speech first.
         */
        fun startRoute(route: NavigableRoute, fromNavi: Boolean = false) {
            cancelLocateMe()
            if (supportsLocateMe) {
                initTextToSpeech()
            }
            if (!fromNavi) {
                startForegroundNotification(2)
                initGpsListener()
            }
            this@TrackingService.navRoute = route
            val lastLocation = currentLocation
            // Navigation becomes active at once only when navigation, goto or recording is already
            // active (2688) and the last fix is better than 200 m; otherwise it waits for a fix.
            if (hasState(2688) && lastLocation != null && lastLocation.accuracy < 200f) {
                addState(2048)
            } else {
                addState(64)
            }
            // A fresh engine per call, so no progress carries over from an earlier route.
            navigationEngine = NavigationEngine(route)
            broadcastStateChange()
        }

        fun registerCallback(cb: TrackingCallback) {
            // Uses the same monitor as the broadcasts, so a registration never overlaps a running
            // broadcast.
            synchronized(callbackList) {
                callbackList.register(cb)
            }
        }

        fun unregisterCallback(cb: TrackingCallback) {
            synchronized(callbackList) {
                callbackList.unregister(cb)
            }
        }

        /**
         * Returns false while goto waits or runs (528), when the route has no points, or when it
         * yields no current point; locate me is ended and the notification started before the
         * route is loaded.
         */
        fun startRouting(routeId: Long): Boolean {
            if (hasState(528)) {
                return false
            }

            cancelLocateMe()
            startForegroundNotification(3)
            val routeDb = RouteDatabase.getInstance(this@TrackingService)
            val data = routeDb.getRoutePoints(routeId)
            // On success the route's current point becomes the target and routing waits (32) until
            // the next fix activates it.
            if (data != null && data.size != 0) {
                this.routeId = routeId
                resetSpeed()
                this@TrackingService.routeHolder = RouteTracker(data)
                val firstTrkPt = this@TrackingService.routeHolder?.currentPoint
                if (firstTrkPt != null) {
                    setTargetStop(firstTrkPt)
                    initGpsListener()
                    addState(32)
                    broadcastStateChange()
                    return true
                }
            }
            return false
        }

        @Synchronized
        fun stopGoto() {
            // Clears both goto bits, stops location updates if nothing else needs them and then
            // rearranges notifications for id 4.
            clearState(16)
            clearState(512)

            stopGpsIfIdle()

            gotoLocation = null
            broadcastStateChange()
            refreshNotifications(4)
        }

        /**
         * Same as stopAllTracking, which ends navigation only.
         */
        fun stopNavigation() {
            stopAllTracking()
        }

        @Synchronized
        fun stopRouting() {
            // Drops the route progress before clearing the bits, so remainingDistance and
            // routeDistance return 0 afterwards.
            this@TrackingService.routeHolder = null
            clearState(32)
            clearState(1024)

            stopGpsIfIdle()

            broadcastStateChange()
            refreshNotifications(3)
        }

        fun stopLocateMe() {
            if (hasState(4)) {
                clearState(4)
            }
            if (hasState(4096)) {
                clearState(4096)
            }
            if (locateMeActive) {
                stopLocateMeTracking()
            }
            broadcastStateChange()
            cancelNotification(5)
        }

        /**
         * Refuses while routing waits or runs (1056); otherwise the new goto target replaces any
         * earlier one and waits (16) for a fix.
         */
        fun startGoto(lat: Double, lon: Double, text: String, layerId: Long): Boolean {
            if (hasState(1056)) return false

            cancelLocateMe()
            startForegroundNotification(4)
            initGpsListener()
            resetSpeed()

            currentStop = NamedLocation(layerId, text, lat, lon, System.currentTimeMillis(), 12)
            addState(16)
            broadcastStateChange()
            return true
        }

        /**
         * Pauses the current track.
         *
         * @return `true` if the call was successful, `false` otherwise.
         */
        fun pauseTrackRecord(): Boolean {
            // Works only from active recording: moves 128 to 256, closes the track segment and
            // adds the running stretch, so 60000 ms stored plus 20000 ms running leaves 80000.
            return if (hasState(128)) {
                clearState(128)
                addState(256)
                stopGpsIfIdle()
                trackRecordDb?.markSegmentEnd()
                setTimeTrackSoFar(timeTrackSoFar + (System.currentTimeMillis() - timeTrackStart))
                broadcastStateChange()
                showStatusNotification(1, StringResIds.a6)
                true
            } else false
        }

        /**
         * Works only from paused; goes straight to recording when routing or goto is active (1536)
         * with a fix better than 200 m, otherwise waits (2) and the next fix restarts the clock.
         */
        fun resumeTrackRecord(): Boolean {
            return if (hasState(256)) {
                clearState(256)
                initGpsListener()
                val curLoc = currentLocation
                if (hasState(1536) && curLoc != null && curLoc.accuracy < 200.0f) {
                    addState(128)
                    setTimeTrackStart(System.currentTimeMillis())
                } else {
                    addState(2)
                }
                broadcastStateChange()
                true
            } else false
        }

        /**
         * Resets the session counters and the track clock before choosing between recording at
         * once and waiting for a fix.
         */
        fun startTrackRecord() {
            cancelLocateMe()
            startForegroundNotification(1)
            distanceTrack = 0f
            maxSpeedSession = 0f
            distanceAccum = 0f
            startTime = 0L
            distanceRefLocation = null
            lastFixLocation = null
            setTimeTrackSoFar(0L)
            initGpsListener()
            val curLoc = currentLocation
            // Recording starts at once only if navigation, routing or goto is active (3584) with a
            // fix better than 200 m; otherwise it waits (2).
            if (hasState(3584) && curLoc != null && curLoc.accuracy < 200.0f) {
                addState(128)
                setTimeTrackStart(System.currentTimeMillis())
            } else {
                addState(2)
            }
            broadcastStateChange()
        }

        /** Stops every mode that is still waiting for its first fix. */
        fun cancelPendingModes() {
            // Each test reads the state again, because an earlier stop may already have cleared
            // other bits.
            if (hasFlags(currentState, 4)) {
                stopLocateMe()
            }
            if (hasFlags(currentState, 16)) {
                stopGoto()
            }
            if (hasFlags(currentState, 2)) {
                stopTrackRecord()
            }
            if (hasFlags(currentState, 32)) {
                stopRouting()
            }
            if (hasFlags(currentState, 64)) {
                stopNavigation()
            }
        }

        fun stopTrackRecord() {
            val location = lastLocation
            // Writes the last known location as a final point unless it was already written or the
            // state is exactly 256, paused with no other mode.
            if (location != null && location != lastFixLocation && state != 256) {
                trackRecordDb?.addRecordedPoint(location, speedMs, bearingFilter.azimuth)
            }
            // Folds the stretch into the totals: 2000 m over 800000 ms adds 2000 to speedSum and
            // 800000 to speedTimeOld, then resets the stretch.
            if (startTime != 0L) {
                timeTrackMs = System.currentTimeMillis()
                speedSum += distanceTrack
                speedTimeOld += timeTrackMs - startTime
                startTime = 0L
                distanceTrack = 0f
                distanceRefLocation = null
                lastFixLocation = null
            }
            clearState(2)
            clearState(256)
            clearState(128)
            stopGpsIfIdle()
            broadcastStateChange()
            refreshNotifications(1)
        }

        /**
         * Does nothing while recording; otherwise stops each remaining mode and then sets state to
         * 0, which also drops a waiting or paused track without stopTrackRecord.
         */
        fun stopAll() {
            if (hasState(128)) {
                //Services cannot be stopped while track recording is on.
                return
            }
            if (hasState(2112)) {
                stopNavigation()
            }
            if (hasState(1056)) {
                stopRouting()
            }
            if (hasState(528)) {
                stopGoto()
            }
            if (hasState(4100)) {
                stopLocateMe()
            }
            state = 0
            stopGpsListener()
        }

        fun startLocateMe(): Int {
            // Returns 1 when another mode waits, runs or is paused (4082), 2 when locate me already
            // waits or runs, and otherwise the startGPSListener result: 0 started, 2 already
            // active, 3 unavailable.
            if (hasState(4082)) {
                return 1
            }
            if (hasState(4100)) {
                return 2
            }
            resetSpeed()
            // The best location is shown with a toast on the main thread, while the updates start
            // synchronously below.
            CoroutineScope(Dispatchers.Main).launch {
                showLastLocation(getBestLocation(), true)
            }
            return startGPSListener()
        }

        /**
         * Stops the track record and stores it with the given title and description.
         */
        fun stopWithMessage(title: String?, content: String? = null) {
            stopTrackRecord()
            CoroutineScope(Dispatchers.Main).launch {
                val trackId = withContext(Dispatchers.IO) {
                    // A null title becomes an empty string; -1 stands for no database, and
                    // fireTrackFinished is called with whatever id comes back.
                    trackRecordDb?.saveRecordedTrack(TrackInfo(title ?: "", "", content)) ?: -1L
                }
                fireTrackFinished(trackId)
            }
        }

        fun onStop(lat: Double, lon: Double, r: Double, tt: Double) {}

        private suspend fun locationUpdateTask() {
            withContext(Dispatchers.IO) { getBestLocation() }?.let {
                if (!hasStateOf(4096)) {
                    showLastLocation(it, true)
                }
            }
        }

        // members the map interaction calls (helper "interaction")

        /** The bit set of the running modes (see the service's state). */
        var state: Int
            get() = this@TrackingService.state
            set(value) {
                // Writes the bits directly, without broadcastStateChange, notification changes or
                // starting and stopping location updates.
                this@TrackingService.state = value
            }

        /** The id of the waypoint that goto leads to while goto waits or runs (528), else -1. */
        val gotoWaypointId: Long
            get() = if (hasState(528)) currentStop?.id ?: -1L else -1L

        // saving a recorded track and notifying about it

        private fun notifyTrackRecorded(trackTitle: String?, trackFrom: String?) {
            lifecycleScope.launch { trackNotificationTask(trackTitle, trackFrom) }
        }

        /**
         * Saves the recorded track and posts a notification for it.
         *
         * @param trackName Name of the track; a default date title is used when it is null or blank.
         */
        private suspend fun trackNotificationTask(trackName: String?, trackFrom: String?) {
            // A null or blank name becomes the formatted current date and time.
            val trackTitle = if (!trackName.isNullOrBlank()) trackName else DateFormatter.formatMillis(System.currentTimeMillis())

            var trackStats: TrackStats? = null
            // Saves on the IO dispatcher and reads the track back for its statistics; an id of -1
            // ends the task without a notification or callback.
            val trackId = withContext(Dispatchers.IO) {
                val tdb = TrackDatabase.getInstance(applicationContext)
                val id = tdb.saveRecordedTrack(TrackInfo(trackTitle, "", trackFrom))
                val t = tdb.getTrack(id)
                t?.let { trackStats = TrackStats(it) }

                id
            }

            if (trackId == -1L) {
                return
            }

            val notificationBuilder = createNotificationBuilder()
            notificationBuilder.run {
                setLargeIcon(BitmapFactory.decodeResource(this@TrackingService.resources, IconRes.largeIcon))
                setSmallIcon(DrawableIds.smallNotificationIcon)
                setContentTitle("${getString(com.miberen.mapapp.StringRes.recordedTrackTitle)} ($trackTitle)")
                trackStats?.let {
                    setContentText(
                        HtmlCompat.fromHtml(
                            app.geo.ShareDialogHelper.describeTrackMetrics(this@TrackingService, it), HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    )
                }

                val viewIntent = Intent(this@TrackingService, TrackDetailsFragmentActivity::class.java).apply {
                    putExtra("trackId", trackId)
                }

                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier intent of this
                // kind, so the notification opens the newest track id.
                val contentIntent = PendingIntent.getActivity(
                    this@TrackingService,
                    0,
                    viewIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                setContentIntent(contentIntent)
                setAutoCancel(true)
                addAction(
                    NotificationCompat.Action(
                        DrawableIds.viewTrackActionIcon, getString(res.StringRes.showTrack),
                        contentIntent
                    )
                )
            }
            // Posted under id 6, which onDestroy also cancels.
            getNotificationManager().notify(6, notificationBuilder.build())

            fireTrackFinished(trackId)
        }
    }

    private fun initTextToSpeech() {
        // Created once per service; later calls keep the existing engine.
        if (textToSpeech == null) textToSpeech = TextToSpeech(this, this)
    }

    /**
     * After a mode stops: if no foreground mode remains the service leaves the foreground and
     * forgets both ids; otherwise the second notification is cancelled and, if it belonged to
     * another mode, its text moves onto the foreground one.
     */
    private fun refreshNotifications(notificationId: Int) {
        val mgr = getNotificationManager()
        if (!isForegroundActive()) {
            stopForegroundService()
            foregroundActive = false
            notificationIdB = -1
            notificationIdA = -1
        } else if (notificationIdB != -1) {
            mgr.cancel(notificationIdB)
            // Recording started first (A=1) and goto second (B=4): stopping recording moves goto's
            // notification onto id 11 and sets A to 4.
            if (notificationIdB != notificationId) {// show the one still present
                showStopNotification(notificationIdB)
                notificationIdA = notificationIdB
            }
        }
    }

    private fun onNotificationCancelled(notificationId: Int) {
    }

    private fun initSoundPool() {
        try {
            val mSoundPool = createSoundPool()
            // A failure anywhere leaves soundPool null, and playSound then stays silent apart from
            // vibration.
            pauseSoundId = mSoundPool.load(applicationContext, SoundIds.PAUSE, 1)
            fixSoundId = mSoundPool.load(applicationContext, SoundIds.FIX, 1)
            soundPool = mSoundPool
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    @Synchronized
    private fun initGpsListener() {
        Logger.logMessage("TrackingService#initGPSListener()")
        // Calling again while updates run does nothing, so modes can start it without checking
        // each other.
        if (gpsListening) return
        try {
            locationProvider?.startUpdates(applicationContext, this, LocationProvider.UsageScenario.TrackRecord)
            gpsListening = true
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    private fun releaseLocationHelper() {
        locationHelper?.stop(this)
    }

    /**
     * Rates the movement between two fixes against their combined accuracy:
     * 1 = within the accuracy, 2 = comparable to it, 3 = clearly beyond it.
     */
    private fun computeStopCategory(currentLocation: Location, lastLocation: Location, stopDistance: Float): Int {
        // -1 means measure the distance between the two fixes. With accuracies 10 m and 10 m (sum
        // 20): 30 m exceeds 26 and gives 3, 15 m reaches 13.2 and gives 2, 10 m gives 1.
        var stopDist = stopDistance
        if (stopDist == -1f) {
            stopDist = currentLocation.distanceTo(lastLocation)
        }
        val accuracy = combinedAccuracy(currentLocation, lastLocation)
        return if (stopDist > accuracy * 1.3) {
            3
        } else if (stopDist >= accuracy * 0.66) {
            2
        } else 1

    }

    private fun combinedAccuracy(currentLocation: Location, lastLocation: Location): Float {
        // A fix without accuracy counts as 6 m, so two such fixes sum to 12 m.
        return (if (currentLocation.hasAccuracy()) currentLocation.accuracy else 6f) +
                (if (lastLocation.hasAccuracy()) lastLocation.accuracy else 6f)
    }

    @Synchronized
    private fun stopGpsListener() {
        // The flag is cleared even if stopUpdates throws, so a later initGpsListener tries again.
        try {
            locationProvider?.stopUpdates()
        } finally {
            gpsListening = false
        }
    }

    @Synchronized
    private fun stopLocateMeTracking() {
        // Stops updates only when no mode bit is set; callers clear the locate me bits first, so a
        // state of 0 means no other mode still needs them.
        if (locateMeActive) {
            if (state == 0) {
                locationProvider?.stopUpdates()
            }
            locateMeActive = false
        }
    }

    private fun loadPrefs() {
        val p = prefs
        lengthTotal = p.getFloat(PREF_LENGTH, 0f)
        distanceAccum = p.getFloat(PREF_DISTANCE_TRACK, 0f)
        maxSpeed = p.getFloat(PREF_SPEED_MAX, 0f)
        speedSum = p.getFloat(PREF_SPEED_AVG_DIST_OLD, 0f)
        speedTimeOld = p.getLong(PREF_SPEED_AVG_TIME_OLD, 0)

        // Restores the paused bit, so a paused track survives the service being recreated.
        if (p.getBoolean(PREF_TRACK_PAUSED, false)) {
            addState(256)
        }
    }

    private fun savePrefs() {
        val editor = prefs.edit()
        //Track Recording
        editor.putFloat(PREF_LENGTH, lengthTotal)
        editor.putFloat(PREF_DISTANCE_TRACK, distanceAccum)
        editor.putFloat(PREF_SPEED_MAX, maxSpeed)
        editor.putFloat(PREF_SPEED_AVG_DIST_OLD, speedSum)
        editor.putLong(PREF_SPEED_AVG_TIME_OLD, speedTimeOld)
        // true only while paused, so a stopped track is not restored as paused.
        editor.putBoolean(PREF_TRACK_PAUSED, hasState(256))
        editor.apply()

        // The location provider stores its own settings as well.
        applicationContext?.let { ctx -> locationProvider?.savePreferences(ctx) }
    }

    private fun setTimeTrackStart(timeMs: Long) {
        Logger.logMessage("timeTrackStart: $timeMs")
        timeTrackStart = timeMs
    }

    private fun setTimeTrackSoFar(soFar: Long) {
        Logger.logMessage("timeTrackSoFar: $soFar")
        timeTrackSoFar = soFar
    }

    @Synchronized
    private fun addState(state: Int) {
        // Sets the bits of the argument, keeping all others.
        this.state = this.state or state
    }

    @Synchronized
    private fun clearState(state: Int) {
        // x xor (x and m) clears exactly m's bits: with 130 (128+2) and m=2, 130 and 2 is 2, and
        // 130 xor 2 leaves 128.
        this.state = this.state xor (this.state and state)
    }

    private fun hasState(mask: Int): Boolean {
        // True when any bit of the mask is set, so hasState(258) holds for waiting (2) or paused
        // (256).
        return (mask and state) > 0
    }

    private fun setTargetStop(target: GeoPoint) {
        targetStop = target
        // Converts the route point into a Location so distanceTo and bearingTo can be used on each
        // fix.
        val location = Location("trackingservice")
        location.latitude = target.latitude
        location.longitude = target.longitude
        targetLocation = location
    }

    private fun stopForegroundService() {
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    /**
     * 3826 is every waiting and active bit except locate me (4, 4096) and paused (256), so a
     * paused track or locate me alone does not keep the service in the foreground.
     */
    private fun isForegroundActive(): Boolean =
        hasState(3826)

    private fun showLastLocation(location: Location?, showToast: Boolean) {
        if (location == null) return
        currentLocation = location
        // Sends the compass heading along only when its accuracy is high; the toast that follows
        // is built only if showToast is true.
        broadcastLocation(location, if (sensorFilter.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) broadcastFilterCopy.copyFrom(sensorFilter) else null)
        if (!showToast) return
        val sb = StringBuilder()
        sb.append(getString(StringResIds.w2, CM.translate(location.provider)))
        sb.append("\n")
        sb.append(DateFormatter(this).formatDate(location.time))
        if (location.hasAccuracy()) {
            sb.append("\n")
            sb.append(
                StringHelper.getStringWithSuffix(
                    this,
                    StringResIds.h2,
                    ": ",
                    UnitFormatter.formatPlusMinus(location.accuracy, distanceFormat)
                        .formatWithValue(applicationContext)
                )
            )
        }
        Toast.makeText(applicationContext, sb.toString(), Toast.LENGTH_LONG).show()
    }

    /**
     * Returns 2 when locate me already runs, 3 when no provider exists, it is unavailable or
     * anything throws, and 0 after setting the waiting bit and starting updates.
     */
    @Synchronized
    private fun startGPSListener(): Int {
        if (locateMeActive) {
            return 2
        }

        try {
            var desiredMinTime = 0
            var desiredMinDistance = 0f
            val timePref = appPreferences.getString("cb_locate_me_size_min_time_list", null)
            val distancePref = appPreferences.getString("cb_locate_me_size_min_dist_list", null)
            try {
                if (timePref != null) {
                    // Minimum time is stored in seconds, so "5" becomes 5000 ms; if this parse
                    // fails the distance is left unparsed too and both stay 0.
                    desiredMinTime = Integer.parseInt(timePref) * 1000
                }
                if (distancePref != null) {
                    desiredMinDistance = java.lang.Float.parseFloat(distancePref)
                }
            } catch (e: NumberFormatException) {
                Logger.logException(e)
            }

            // The network preference is passed into the profile; the provider decides what to do
            // with it.
            val useNetwork = appPreferences.getBoolean("cb_always_use_network", false)
            val context = applicationContext
            val provider = locationProvider ?: return 3
            if (provider.isAvailable(context, LocationProvider.UsageScenario.FollowPosition)) {
                addState(4)
                locateMeActive = true
                provider.startUpdates(
                    context, this, LocationProvider.UsageScenario.FollowPosition,
                    LocationProvider.LocationProfile(desiredMinTime, desiredMinDistance, useNetwork)
                )
                broadcastStateChange()
                return 0
            }
            return 3
        } catch (e: Exception) {
            Logger.logException(e)
            return 3
        }
    }

    /**
     * The provider type comes from location_provider_typeid with a default; if the factory returns
     * null, a LocationManagerProvider is used.
     */
    private fun createLocationProvider(): LocationProvider {
        val ctx = applicationContext
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val specifics = MapAppSpecificsProvider.getSpecifics(ctx)
        val typeId = defaultSharedPreferences.getString("location_provider_typeid", "ALocationProviderALM")
            ?: "ALocationProviderALM"
        return specifics.locationProviderFactory().createProvider(ctx, typeId) ?: LocationManagerProvider(ctx)
    }

    override fun onBind(intent: Intent): IBinder? {
        // LifecycleService needs super.onBind to record the bind event.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // Runs first so the saved counters and the paused bit are in place before any client
        // binds.
        loadPrefs()

        val ctx = applicationContext
        locationProvider = createLocationProvider()
        audioMan = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        trackRecordDb = TrackDatabase.getInstance(this)

        appPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        beepOnFix = appPreferences.getBoolean("cb_beep_on_fix", true)
        // The sound pool exists only if beeping was on at creation.
        if (beepOnFix)
            initSoundPool()

        var gotoRadius = -1
        try {
            // A value that is not a number is logged and leaves -1, turning the goto radius off.
            val radiusPref = appPreferences.getString("pref_goto_stop_dist", "-1")
            if (radiusPref != null) {
                gotoRadius = Integer.parseInt(radiusPref)
            }
        } catch (e: NumberFormatException) {
            Logger.logException(e)
        }
        gotoStopDistance = gotoRadius

        // Registered before the location helper starts, and unregistered in onDestroy.
        appPreferences.registerOnSharedPreferenceChangeListener(this)

        initLocationHelper()

        // Receives the broadcasts sent by the notification buttons; the filter lists the stop,
        // pause and continue actions.
        val receiver = ActionReceiver()
        actionReceiver = receiver
        val filter = IntentFilter().apply {
            addAction("com.miberen.mapapp.ts_stop_locate_me")
            addAction("com.miberen.mapapp.ts_stop_goto")
            addAction("com.miberen.mapapp.ts_stop_routing")
            addAction("com.miberen.mapapp.ts_stop_trackrecord")
            addAction("com.miberen.mapapp.ts_pause_trackrecord")
            addAction("com.miberen.mapapp.ts_continue_trackrecord")
        }

        DeviceUtils.registerReceiverCompat(this, receiver, filter, true)
        vibrator = DeviceUtils.getVibrator(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A new main-looper handler on each start command, used only for toasts.
        handler = Handler(Looper.getMainLooper())

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    private fun createNotificationChannel2() {
        // Created once per service instance; the null sound keeps the channel silent and
        // VISIBILITY_PRIVATE hides details on the lock screen.
        if (channelCreated) return
        val name = getString(StringResIds.d6)

        val mChannel = NotificationChannel("tracking_channel", name, NotificationManager.IMPORTANCE_DEFAULT)
        mChannel.lightColor = Color.BLUE
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        mChannel.setSound(null, null)

        getNotificationManager().createNotificationChannel(mChannel)
        channelCreated = true
    }

    /**
     * Creates a builder for the notification.
     *
     * @return A notification builder.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        // Channels only exist from Android O on; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel2()
        }
        return NotificationCompat.Builder(this, "tracking_channel")
    }

    private fun getNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /** Attempts to cancel a notification. */
    private fun cancelNotification(id: Int) {
        getNotificationManager().cancel(id)
        onNotificationCancelled(id)
    }

    private fun getNotificationText(notifId: Int): String {
        val stringId: Int
        // Mode ids: 4 goto, 3 routing, 1 recording, whose text depends on the paused bit; every
        // other id, navigation (2) included, gives an empty string.
        when (notifId) {
            4 ->
                stringId = StringResIds.M1
            3 ->
                stringId = StringRes.h0
            1 ->
                stringId = if (hasState(256)) StringResIds.a6 else StringResIds.x4
            else ->
                return ""
        }
        return getString(stringId)
    }

    private fun buildForegroundNotification(): NotificationHolder {
        // Generic ongoing notification whose tap opens the app's main activity; the mode-specific
        // text and buttons come later from buildNotification.
        val notifBuilder = createNotificationBuilder()
        notifBuilder.setSmallIcon(IconRes.a)
        notifBuilder.setOngoing(true)
        notifBuilder.setContentTitle(getString(StringResIds.x6))
        notifBuilder.setContentText(getString(StringRes.i))
        val ctx = applicationContext
        // The main activity class comes from MapAppSpecificsProvider.
        val actIntent = Intent(ctx, MapAppSpecificsProvider.getSpecifics(ctx).mainActivityClass)
        val contentIntent =
            PendingIntent.getActivity(ctx, 0, actIntent, PendingIntent.FLAG_IMMUTABLE)
        notifBuilder.setContentIntent(contentIntent)
        notifBuilder.extend(NotificationCompat.WearableExtender())
        val n = notifBuilder.build()
        return NotificationHolder(n)
    }

    /**
     * Starts the service in the foreground or, if it already is, posts the notification
     * under the given id.
     */
    private fun startForegroundNotification(notificationId: Int) {
        // Any exception is logged and swallowed, so the mode still starts without a notification.
        try {
            val nHolder = buildForegroundNotification()

            // The first mode puts the service in the foreground under id 11 and becomes A; later
            // modes post the same generic notification under their own id and become B.
            if (!foregroundActive) {
                startForeground(NOTIFICATION_ID_FOREGROUNDSERVICE, nHolder.notification)
                notificationIdA = notificationId
                foregroundActive = true
            } else {
                getNotificationManager().notify(notificationId, nHolder.notification)
                notificationIdB = notificationId
            }

            nHolder.info?.let {
                onNotificationEvent(it)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    private fun showStopNotification(notificationId: Int) {
        try {
            val nHolder = buildNotification(notificationId, getNotificationText(notificationId))

            if (nHolder != null) {
                // Always posts under the foreground id, replacing its content with the given
                // mode's text and buttons.
                getNotificationManager().notify(NOTIFICATION_ID_FOREGROUNDSERVICE, nHolder.notification)

                nHolder.info?.let {
                    onNotificationEvent(it)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    private fun showStatusNotification(notificationId: Int, stringId: Int) {
        val text = getString(stringId)
        showNotification(notificationId, text)
    }

    private fun showNotification(notificationId: Int, text: String) {
        try {
            val nHolder = buildNotification(notificationId, text)

            if (nHolder != null) {
                // A mode that owns the foreground notification updates it under id 11; others use
                // their own id, so recording started first (A=1) updates 11.
                val id = if (notificationId == notificationIdA) NOTIFICATION_ID_FOREGROUNDSERVICE else notificationId
                getNotificationManager().notify(id, nHolder.notification)

                nHolder.info?.let {
                    onNotificationEvent(it)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    /**
     * Builds one mode's ongoing notification with its stop button and, for recording, a pause or
     * continue button; returns null if anything throws.
     */
    private fun buildNotification(notificationId: Int, text: String): NotificationHolder? {
        try {
            val actions = ArrayList<NotificationCompat.Action>()

            // Carries the stop label and the broadcast action into NotificationInfo alongside the
            // notification.
            val actionMessage = TextPair()
            actionMessage.primaryText = getString(StringResIds.y5)

            val nBuilder = createNotificationBuilder()
            val smallIcon: Int

            when (notificationId) {
                1 -> {
                    smallIcon = DrawableIds.u
                    nBuilder.setSmallIcon(smallIcon)
                    actionMessage.secondaryText = "com.miberen.mapapp.ts_stop_trackrecord"

                    // Each button sends a one-shot broadcast with only an action, which
                    // ActionReceiver maps to a binder call.
                    val pip = PendingIntent.getBroadcast(
                        applicationContext, -1, Intent().setAction(actionMessage.secondaryText),
                        DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                    )
                    actions.add(NotificationCompat.Action(DrawableIds.w0, getString(StringResIds.y5), pip))

                    // The second button is pause while the track is not paused (256) and continue
                    // while it is.
                    val act = if (!hasState(256)) {
                        val pipPause = PendingIntent.getBroadcast(
                            applicationContext, -1, Intent().setAction("com.miberen.mapapp.ts_pause_trackrecord"),
                            DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                        )
                        NotificationCompat.Action(DrawableIds.l, getString(StringResIds.U), pipPause)
                    } else {
                        val pipContinue = PendingIntent.getBroadcast(
                            applicationContext, -1, Intent().setAction("com.miberen.mapapp.ts_continue_trackrecord"),
                            DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                        )
                        NotificationCompat.Action(DrawableIds.t0, getString(StringResIds.a), pipContinue)
                    }

                    actions.add(act)
                }
                3 -> {
                    smallIcon = DrawableIds.t
                    nBuilder.setSmallIcon(smallIcon)

                    actionMessage.secondaryText = "com.miberen.mapapp.ts_stop_routing"
                    val pipRouteStop = PendingIntent.getBroadcast(
                        applicationContext, -1, Intent().setAction(actionMessage.secondaryText),
                        DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                    )
                    actions.add(NotificationCompat.Action(DrawableIds.w0, getString(StringResIds.y5), pipRouteStop))
                }
                4 -> {
                    smallIcon = DrawableIds.r
                    nBuilder.setSmallIcon(smallIcon)

                    actionMessage.secondaryText = "com.miberen.mapapp.ts_stop_goto"
                    val pipGotoStop = PendingIntent.getBroadcast(
                        applicationContext, -1, Intent().setAction(actionMessage.secondaryText),
                        DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                    )
                    actions.add(NotificationCompat.Action(DrawableIds.w0, getString(StringResIds.y5), pipGotoStop))
                }
                5 -> {
                    smallIcon = DrawableIds.s
                    nBuilder.setSmallIcon(smallIcon)

                    actionMessage.secondaryText = "com.miberen.mapapp.ts_stop_locate_me"
                    val pipLocateM = PendingIntent.getBroadcast(
                        applicationContext, -1, Intent().setAction(actionMessage.secondaryText),
                        DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                    )
                    actions.add(NotificationCompat.Action(DrawableIds.w0, getString(StringResIds.y5), pipLocateM))
                }
                else -> {
                    // Any other id, navigation (2) included, gets the recording icon and a
                    // stop-recording button.
                    smallIcon = DrawableIds.u
                    nBuilder.setSmallIcon(smallIcon)

                    actionMessage.secondaryText = "com.miberen.mapapp.ts_stop_trackrecord"
                    val pip = PendingIntent.getBroadcast(
                        applicationContext, -1, Intent().setAction(actionMessage.secondaryText),
                        DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
                    )
                    actions.add(NotificationCompat.Action(DrawableIds.w0, getString(StringResIds.y5), pip))
                }
            }

            val mWear = NotificationCompat.WearableExtender()

            nBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, IconRes.a))
            nBuilder.setOngoing(true)
            nBuilder.setContentTitle(text)
            nBuilder.setContentText(getString(StringRes.i))
            val actIntent = Intent(this, MapAppSpecificsProvider.getSpecifics(applicationContext).mainActivityClass)
            val contentIntent = PendingIntent.getActivity(this, 0, actIntent, DeviceUtils.withImmutableFlag(0))
            nBuilder.setContentIntent(contentIntent)
            // Vibration pattern in ms: no delay, 100 on, 50 off, 100 on.
            nBuilder.setVibrate(longArrayOf(0, 100, 50, 100))
            if (!actions.isEmpty()) {
                for (action in actions) {
                    nBuilder.addAction(action)
                }
            }

            nBuilder.extend(mWear)
            val notification = nBuilder.build()

            val holder = NotificationHolder(notification)

            val contentText = getString(StringRes.i)
            holder.info = NotificationInfo(notificationId, text, contentText, IconRes.a, smallIcon, arrayOf(actionMessage))
            return holder
        } catch (e: Exception) {
            Logger.logException(e)
            return null
        }

    }

    private fun onNotificationEvent(info: NotificationInfo) {
    }

    /**
     * Ends navigation only: removes its notification, clears bits 64 and 2048, stops updates if
     * nothing else needs them and drops the engine and route.
     */
    private fun stopAllTracking() {
        cancelNotification(2)
        clearState(64)
        clearState(2048)
        stopGpsIfIdle()
        broadcastStateChange()
        refreshNotifications(2)
        navigationEngine = null
        navRoute = null
    }

    private fun stopGpsIfIdle() {
        // A paused track alone does not keep location updates running.
        if (gpsListening && !hasStateOf(state)) {
            stopGpsListener()
        }
    }

    /** True if any mode besides a paused track record is set. */
    private fun hasStateOf(state: Int): Boolean {
        // Ignores bit 256: 256 gives false, 258 gives true.
        return (state and 0x100.inv()) > 0
    }

    private fun hasFlags(state: Int, mask: Int): Boolean {
        return (state and mask) > 0
    }

    override fun onDestroy() {
        // Receivers and the preference listener go first so no callback arrives while the service
        // is torn down.
        actionReceiver?.let {
            unregisterReceiver(it)
        }

        // Counters are saved before location updates stop, so values from the last handled fixes
        // are kept.
        appPreferences.unregisterOnSharedPreferenceChangeListener(this)

        savePrefs()

        stopGpsListener()

        locationProvider?.stopUpdates()
        releaseLocationHelper()
        callbackList.kill()
        soundPool?.release()

        textToSpeech?.let {
            it.stop()
            it.shutdown()
        }

        val mgr = getNotificationManager()
        // Cancels the foreground id, every mode id and the saved-track notification 6.
        val ids = intArrayOf(NOTIFICATION_ID_FOREGROUNDSERVICE, 1, 3, 4, 5, 6, 2)
        for (id in ids)
            mgr.cancel(id)

        // Already queued fixes still run, but onLocationUpdate drops new ones once the executor is
        // shut down.
        executor.shutdown()

        // Stored in the default preferences, unlike the counters, which go to the private file.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt(PREF_STATE_ONPAUSE, state).apply()

        super.onDestroy()
    }

    private fun createSoundPool(): SoundPool {
        val sb = SoundPool.Builder()
        // One stream, so at most one sound plays at a time.
        sb.setMaxStreams(1)
        val attrs = AudioAttributes.Builder()
        attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        sb.setAudioAttributes(attrs.build())
        return sb.build()
    }

    private fun initLocationHelper() {
        val ctx = applicationContext

        locationHelper = LocationTracker(ctx).apply {
            start(this@TrackingService)
        }
    }

    private fun playFixSound() {
        playSound(fixSoundId)
    }

    private fun playPauseSound() {
        playSound(pauseSoundId)
    }

    private fun playSound(soundId: Int) {

        // At most one sound per 2 s; the time is recorded only if focus was granted and the sound
        // played.
        if (beepOnFix) {
            val curTime = System.currentTimeMillis()
            if (curTime - lastSoundTime < 2 * 1000) return
            val play = requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (play) {
                soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)
                // Focus is released right after play returns; play does not wait for the sound to
                // finish.
                abandonAudioFocus()
                lastSoundTime = curTime
            }
        }
        if (vibrateEnabled) DeviceUtils.vibrateCompat(vibrator)
    }

    private fun requestAudioFocus(): Int {
        // From Android O on a request object is built and kept for abandonAudioFocus; older
        // versions use the listener form with transient, duckable focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(false)
                .build()
            audioFocusRequest = request

            if (request == null) return AudioManager.AUDIOFOCUS_REQUEST_FAILED
            return audioMan.requestAudioFocus(request)
        } else {
            return audioMan.requestAudioFocus(this, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        }
    }

    private fun abandonAudioFocus() {
        val ar = audioFocusRequest
        // Without a stored request the listener form is released instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ar != null) {
            audioMan.abandonAudioFocusRequest(ar)
        } else {
            audioMan.abandonAudioFocus(this)
        }
    }

    /**
     * Locate me path: only speed, bearing and the broadcast; no distances, targets or recording.
     */
    private fun processLocation(location: Location) {
        updateSpeed(location)
        currentLocation = location
        broadcastLocation(
            location,
            if (isMoving) bearingFilter else if (sensorFilter.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) sensorFilter else null
        )
        previousLocation = location
    }

    private fun updateSpeed(location: Location) {
        val newSpeed = location.speed

        // Below 0.8 m/s counts as standing (0), up to 300 m/s is kept, and 300 or more is ignored,
        // keeping the previous value.
        speedMs = when {
            newSpeed < 0.8f -> 0f
            newSpeed < 300f -> newSpeed
            else -> speedMs
        }

        this.isMoving = speedMs > 0f
        updateBearing(location)

    }

    /**
     * Main path for each fix while locate me is not set: promotes waiting modes, then updates
     * speed, movement, distances, targets and the recorded track, and finally broadcasts. Any
     * exception is logged and ends the fix.
     */
    private fun onLocationChangedAsync2(location: Location) {
        Logger.logMessage("onLocationChangedAsync()")
        try {
            val speedAccuracy = location.accuracy
            val waitLocateMe = hasState(4)
            val waitTrackRecord = hasState(2)
            val waitGoto = hasState(16)
            val waitRouting = hasState(32)
            val waitNavigation = hasState(64)

            if (waitLocateMe || waitTrackRecord || waitGoto || waitRouting || waitNavigation) {

                // Only the first fix of a waiting track starts recording; it also loads the
                // autostop candidates and starts the track clock.
                if (waitTrackRecord) {
                    findNearbyStops(location)
                    clearState(2)
                    addState(128)
                    setTimeTrackStart(System.currentTimeMillis())

                    showStatusNotification(1, StringResIds.x4)
                }
                if (waitGoto) {
                    clearState(16)
                    addState(512)
                    showStatusNotification(4, StringResIds.M1)
                }
                if (waitRouting) {
                    clearState(32)
                    addState(1024)
                    showStatusNotification(3, StringRes.h0)
                }
                if (waitNavigation) {
                    clearState(64)
                    addState(2048)
                    showStatusNotification(2, StringRes.h0)
                }

                val previousState = lastFiredState // broadcastStateChange moves lastFiredState on
                if (broadcastStateChange()) {
                    // 3712 covers the four active bits besides locate me, so the sound plays only
                    // when none of them had been broadcast before: routing joining an active goto
                    // stays silent.
                    if (beepOnFix && !hasFlags(previousState, 3712)) {
                        playFixSound()
                    }
                }
            }

            val goto = hasState(512) && currentStop != null
            val recording = hasState(128)

            this.currentLocation = location
            this.rawSpeed = location.speed
            val rawSpeed = location.speed
            val prevLoc = previousLocation
            // Speed 5 to 7 m/s over 2000 ms gives (7 - 5) / 2 = 1 m/s².
            if (prevLoc != null && location.time != prevLoc.time) {
                // Computed before speedMs is updated, so the difference is against the previous
                // filtered speed. The time difference is divided in seconds with their fraction.
                acceleration = (rawSpeed - speedMs) / ((location.time - prevLoc.time) / 1000f)
            }

            // Same filter as updateSpeed: below 0.8 m/s is 0, 300 m/s or more keeps the previous
            // value.
            speedMs = when {
                rawSpeed < 0.8f -> 0f
                rawSpeed < 300f -> rawSpeed
                else -> speedMs
            }

            this.isMoving = speedMs > 0f
            // A stop records its start; when movement resumes its length is added to movingTimeMs,
            // so a stop from 10000 to 25000 ms adds 15000.
            if (wasMoving != isMoving) {
                val currentTime = System.currentTimeMillis()
                if (!isMoving) {
                    stoppedAt = currentTime
                } else if (stoppedAt > 0) {
                    movingTimeMs += currentTime - stoppedAt
                }
                wasMoving = isMoving
            }

            // While not recording, only moving fixes more than 4 m from the anchor add distance
            // and move the anchor; smaller jitter accumulates until it crosses 4 m.
            if (!recording) {
                val refLocation = distanceRefLocation
                if (refLocation != null) {
                    if (isMoving) {
                        val dist = location.distanceTo(refLocation)
                        if (dist > 4f) {
                            distanceAccum += dist
                            lengthTotal += dist
                            distanceTrack += dist
                            distanceRefLocation = location
                        }
                    }
                } else {
                    distanceRefLocation = location
                }
            }

            // The first fix after a reset starts the average-speed clock.
            if (startTime == 0L) startTime = System.currentTimeMillis()

            // Maximum speeds use the filtered value, so a reading of 300 m/s or more never counts.
            maxSpeed = Math.max(this.speedMs, this.maxSpeed)
            maxSpeedSession = Math.max(this.speedMs, this.maxSpeedSession)
            updateBearing(location)

            // An active goto takes precedence; routing and navigation targets are updated only
            // without it.
            if (goto) {
                currentStop?.let {
                    this.bearingToTarget = location.bearingTo(it.location)
                    this.distanceToTarget = location.distanceTo(it.location)
                }
            } else {
                val holder = this.routeHolder
                if (hasState(1024) && holder != null && targetLocation != null) {
                    try {
                        // When update reports a change, an unfinished route moves the target to
                        // its next point with a sound and a callback, while a finished one ends
                        // routing with a sound, a toast and notification cleanup.
                        if (holder.update(location)) {
                            if (!holder.isFinished) {// intermediate stop
                                val gp = holder.currentPoint
                                if (gp != null) {
                                    setTargetStop(gp)
                                    playFixSound()
                                    broadcastStop(gp)
                                }
                            } else {// all done
                                clearState(1024)
                                stopGpsIfIdle()
                                broadcastStateChange()
                                playPauseSound()
                                cancelNotification(3)
                                refreshNotifications(3)
                                showToastInternal(StringResIds.V5, 1)
                            }
                        }

                        // Recomputed after a possible target change, so the figures refer to the
                        // new point.
                        val target = targetLocation
                        if (target != null) {
                            this.bearingToTarget = location.bearingTo(target)
                            this.distanceToTarget = location.distanceTo(target)
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                } else if (hasState(2048)) {
                    val navEngine = this.navigationEngine
                    val navResult = navEngine?.onLocationUpdate(applicationContext, location)
                    if (navResult != null) {
                        // At the route end navigation stops and a message is shown and spoken;
                        // otherwise the current instruction is taken, and in both cases the
                        // summary is spoken and the state broadcast.
                        if (navResult.getStatus() == NavigationStatus.RouteEndReached) {
                            stopAllTracking()
                            showToastInternal(StringRes.T)
                            speakText(getString(StringRes.T)) // informing user that he has reached the destination
                        } else {
                            navResult.takeInstruction()
                        }
                        val text = navResult.getSummary()
                        text?.let {
                            speakText(it)
                        }
                        broadcastRoute(navResult)
                    }
                }
            }

            // track recording
            val wasPosLoggedProperly = if (recording) {
                // The first fix is always written; later ones need 4 m from the last written
                // point, and only written distance adds to the counters.
                var distCur = 0f
                val lastFix = lastFixLocation
                if (lastFix != null) {
                    distCur = lastFix.distanceTo(location)
                }
                // 3 m of drift is dropped and the next fix is again measured from the same written
                // point.
                val allowLoc = lastFix == null || distCur >= 4f
                if (allowLoc) {
                    trackRecordDb?.addRecordedPoint(location, this.rawSpeed, bearingFilter.azimuth)
                    distanceAccum += distCur
                    lengthTotal += distCur
                    distanceTrack += distCur
                    lastFixLocation = location
                }
                val stops = binder.getStopList()
                // Autostop needs candidates, at least 1000 m of accumulated distance and 180000 ms
                // since timeTrackStart; the first stop that counts as reached ends and saves the
                // track.
                if (stops != null && distanceAccum >= thresholds.maxDistance &&
                    System.currentTimeMillis() - timeTrackStart >= thresholds.minDuration
                ) {
                    for (sl in stops) {
                        if (isNearStop(sl, location, previousLocation)) {
                            val title = getString(StringResIds.e6, StringUtils.truncate(sl.name, 24))
                            // Saved with an empty title and the stop message as the second
                            // TrackInfo argument.
                            binder.stopWithMessage(null, title)
                            showToastLater(title)
                            playFixSound()
                            break
                        }
                    }
                }

                allowLoc
            } else {
                false
            }

            Logger.logMessage("isMoving: $isMoving")
            // Sends the movement bearing unless the device stands still and the compass is highly
            // accurate.
            broadcastLocationState(
                location,
                if (isMoving || sensorFilter.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) bearingFilter else sensorFilter, wasPosLoggedProperly)

            val cs = currentStop
            // With a radius of 20 an active goto ends by itself once the fix is under 20 m from
            // the target.
            if (gotoStopDistance != -1 && cs != null && hasState(512)
                && location.distanceTo(cs.location) < gotoStopDistance
            ) {
                clearState(512)
                broadcastStateChange()
                playPauseSound()
                cancelNotification(4)
                refreshNotifications(4)
                showToastInternal(StringResIds.W5)
                stopGpsIfIdle()
            }
            // Saved last, so the next fix's acceleration and stop checks use this one.
            previousLocation = location
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    /**
     * Within 7.5 m counts as reached. Otherwise, with a previous fix and the stop no farther than
     * 100 m, the stop, current fix and previous fix go to distanceToSegment and a result of at
     * most 7.5 m counts.
     */
    private fun isNearStop(sl: StopLocation, location: Location, lastLocation: Location?): Boolean {
        val dist = location.distanceTo(sl.location)
        if (dist <= thresholds.minAccuracy) return true
        else if (lastLocation == null) return false
        else if (dist > thresholds.stopAccuracy) return false
        tmpLocA.applyLocation(sl.location)
        tmpLocB.applyLocation(location)
        tmpLocC.applyLocation(lastLocation)
        val distToLLine = stopDetector.distanceToSegment(tmpLocA, tmpLocB, tmpLocC)
        return distToLLine <= thresholds.minAccuracy
    }

    /**
     * Keeps its own anchor and changes the bearing only when the movement exceeds the two fixes'
     * combined accuracy; returns whether it did.
     */
    private fun updateBearing(location: Location): Boolean {
        val lastLocation = this.lastBearingLocation
        if (lastLocation == null) {
            // A copy, because the anchor is later changed in place with set.
            this.lastBearingLocation = Location(location)
            return false
        }

        val accuracy = combinedAccuracy(location, lastLocation)

        // Accuracies 8 m and 8 m need more than 16 m of movement before the bearing moves.
        val dist = location.distanceTo(lastLocation)
        // only update if movement exceeds measured accuracy
        if (dist <= accuracy) {
            return false
        }

        val bearing = lastLocation.bearingTo(location)
        bearingFilter.azimuth = bearing
        // Since the distance already exceeds the combined accuracy, the category here is always 2
        // or 3.
        bearingFilter.accuracy = computeStopCategory(location, lastLocation, dist)

        // The anchor advances only on an accepted bearing, so slow movement builds up until it
        // crosses the threshold.
        lastLocation.set(location)
        return true
    }

    private fun speakText(text: String) {
        val tts = textToSpeech
        // QUEUE_ADD plays each text after any still being spoken.
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
    }

    override fun onAudioFocusChange(focusChange: Int) {

    }

    override fun onHeadingChanged(azimuth: Float, accuracy: Int) {
        // The compass value is always stored; a broadcast follows only while locate me is active
        // with high or medium accuracy.
        sensorFilter.withAccuracy(azimuth, accuracy)
        if (hasState(4096) && (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)) {
            val curTime = System.currentTimeMillis()
            // Needs more than 3 s since the last fix broadcast and at least 300 ms since the last
            // heading broadcast.
            if (curTime - lastBroadcastTime > 3000L && curTime - lastStateBroadcast >= 300L) {
                broadcastLocation(null, sensorFilter)
                lastStateBroadcast = curTime
            }
        }

    }

    override fun onInit(status: Int) {

    }

    override fun onAccuracyChanged(status: Int) {
    }

    override fun onLocationUpdate(lastLocation: Location, list: List<Location>?) {
        Logger.logMessage("locationUpdate()")
        Logger.logMessage("state: " + TrackingStates.describe(applicationContext, state))
        // Fixes arriving after onDestroy has shut the executor down are ignored.
        if (executor.isShutdown || executor.isTerminated) {
            return
        }
        // Locate me is promoted here on the caller's thread, with sound, notification 5 and a
        // state broadcast, before the fix goes to processLocation.
        if (hasState(4100)) {
            if (hasState(4)) {
                clearState(4)
                addState(4096)
                playFixSound()
                val contentText = getString(ResStrings.B)
                this.showNotification(5, contentText)
                Logger.logMessage("onLocationChangedLocateMeAsync: " + this.state)
                broadcastStateChange()
            }
            executor.submit(Runnable { this.processLocation(lastLocation) })
        } else {
            // Every other fix takes the full path on the worker thread.
            executor.submit(Runnable { this.onLocationChangedAsync2(lastLocation) })
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null && key != null) {
            if (key == "cb_beep_on_fix") {
                beepOnFix = sharedPreferences.getBoolean("cb_beep_on_fix", true)
            } else if (key == "location_provider_typeid" && state == 0) {
                val typeId = sharedPreferences.getString("location_provider_typeid", "ALocationProviderALM")
                    ?: "ALocationProviderALM"
                if (typeId != locationProvider?.getTypeId()) {
                    locationProvider = createLocationProvider()
                }
            }
        }
    }

    private fun broadcastLocation(location: Location?, orientation: Orientation?) {
        // A failing callback is logged and skipped so the others still receive the call;
        // finishBroadcast always runs.
        synchronized(this.callbackList) {
            try {
                val beginCount = callbackList.beginBroadcast()

                for (i in 0 until beginCount) {
                    try {
                        callbackList.getBroadcastItem(i).onLocation(location, orientation)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                }
            } finally {
                callbackList.finishBroadcast()
            }
        }

        // Stores the fix's own time, not the wall clock; a heading-only broadcast passes null and
        // leaves it unchanged.
        location?.let {
            lastBroadcastTime = it.time
        }
    }

    private fun broadcastLocationState(
        location: Location?, bearingFilter: Orientation?,
        wasLocationLogged: Boolean
    ) {
        synchronized(this.callbackList) {
            try {
                val beginCount = callbackList.beginBroadcast()

                for (i in 0 until beginCount) {
                    try {
                        callbackList.getBroadcastItem(i)
                            .onLocationProcessed(location, bearingFilter, wasLocationLogged)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                }
            } finally {
                callbackList.finishBroadcast()
            }
        }
    }

    private fun broadcastStateChange(): Boolean {
        Logger.logMessage("fireStateUpdate: $state")
        // An unchanged state sends nothing and returns false; callers use the result to decide on
        // the fix sound.
        if (state == lastFiredState) return false
        synchronized(this.callbackList) {
            try {
                val beginCount = callbackList.beginBroadcast()

                for (i in 0 until beginCount) {
                    try {
                        callbackList.getBroadcastItem(i).onStateChanged(this.state, lastFiredState)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                }
            } finally {
                callbackList.finishBroadcast()
            }
            // Updated after the loop, so callbacks receive both the new and the previous state.
            lastFiredState = this.state
        }
        return true
    }

    private fun fireTrackFinished(trackId: Long) {
        synchronized(this.callbackList) {
            try {
                val beginCount = callbackList.beginBroadcast()

                for (i in 0 until beginCount) {
                    try {
                        callbackList.getBroadcastItem(i).onTrackFinished(trackId)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                }
            } finally {
                callbackList.finishBroadcast()
            }
        }
    }

    private fun broadcastRoute(navigationState: NavigationState) {
        synchronized(this.callbackList) {
            try {
                val beginCount = callbackList.beginBroadcast()

                for (i in 0 until beginCount) {
                    try {
                        callbackList.getBroadcastItem(i).onNavigationState(navigationState)

                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                }
            } finally {
                callbackList.finishBroadcast()
            }
        }
    }

    private fun broadcastStop(nextStop: GeoPoint) {
        synchronized(this.callbackList) {
            try {
                val beginCount = callbackList.beginBroadcast()

                for (i in 0 until beginCount) {
                    try {
                        callbackList.getBroadcastItem(i).onNextRoutePoint(nextStop)
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }

                }
            } finally {
                callbackList.finishBroadcast()
            }
        }
    }

    private fun findNearbyStops(location: Location) {
        // Loads all waypoints marked for autostop and keeps those between 1000 m and 500 km from
        // the location where recording starts.
        val allStops = WaypointDatabase.getInstance(this).findAutostop()
        val results = ArrayList<StopLocation>()

        for (gp in allStops) {
            val stopLoc = Location("")
            stopLoc.latitude = gp.latitude
            stopLoc.longitude = gp.longitude
            val stopDistance = location.distanceTo(stopLoc)

            if (stopDistance >= thresholds.maxDistance && stopDistance <= thresholds.maxAccuracy) {
                results.add(StopLocation(stopLoc, gp.label, gp.id, stopDistance))
            }
        }

        // Sorted nearest first, so the first stop checked on each fix is the closest one at the
        // start.
        if (results.size > 1) {
            results.sortWith(compareBy { it.distance })
        }

        // An empty result becomes null, which turns autostop off for this recording.
        binder.setStopList(if (results.isEmpty()) null else results)
    }

    private fun showToastLater(text: String, duration: Int = 0) {
        try {
            // A duration of 0 is Toast.LENGTH_SHORT; nothing is shown while the handler is null.
            handler?.post { Toast.makeText(applicationContext, text, duration).show() }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    private fun showToastInternal(textId: Int, duration: Int = 0) {
        try {
            // Same as showToastLater but with a string resource id.
            handler?.post { Toast.makeText(applicationContext, textId, duration).show() }
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    private inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Pausing, continuing, stopping a mode or starting a recording is chosen by the
            // action; stopping the track saves it with an empty title.
            if (intent == null) return
            try {
                when (intent.action) {
                    "com.miberen.mapapp.ts_pause_trackrecord" -> binder.pauseTrackRecord()
                    "com.miberen.mapapp.ts_stop_locate_me" -> binder.stopLocateMe()
                    "com.miberen.mapapp.ts_continue_trackrecord" -> binder.resumeTrackRecord()
                    "com.miberen.mapapp.ts_stop_trackrecord" -> binder.stopWithMessage(null)
                    "com.miberen.mapapp.ts_stop_routing" -> binder.stopRouting()
                    "com.miberen.mapapp.ts_start_trackrecord" -> binder.startTrackRecord()
                    "com.miberen.mapapp.ts_stop_goto" -> binder.stopGoto()
                }
            } catch (ex: RemoteException) {
                Logger.logException(ex)
            }

        }
    }

    /**
     * Pairs a built notification with the optional info describing it; info stays null for the
     * foreground notification.
     */
    private class NotificationHolder(val notification: Notification) {

        var info: NotificationInfo? = null
    }

    /**
     * PREF_STATE_ONPAUSE goes to the default preferences, the other keys to the service's private
     * file.
     */
    companion object {

        /* PREFS... */
        private val PREF_STATE_ONPAUSE = "ts_state_onpause"
        private val PREF_LENGTH = "length"
        private val PREF_DISTANCE_TRACK = "dist_track"
        private val PREF_SPEED_MAX = "speed_max"
        private val PREF_SPEED_AVG_DIST_OLD = "speed_avg_dist_old"
        private val PREF_SPEED_AVG_TIME_OLD = "speed_avg_time_old"
        private val PREF_TRACK_PAUSED = "tr_paused"

        /** Notification ID of the foreground service. */
        private val NOTIFICATION_ID_FOREGROUNDSERVICE = 11
    }
}
