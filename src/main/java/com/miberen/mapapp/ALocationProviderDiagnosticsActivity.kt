/*
 * Shows a diagnostic screen for the location provider: the state of the coarse and fine location
 * permissions, the provider's type id and availability, and the latest fix it reports. onCreate
 * binds the label views and obtains the provider from the app's factory, which may give null. The
 * start/stop switch then drives startTracking and stopTracking, with a permission round trip
 * through onRequestPermissionsResult when coarse access is missing. Fixes arrive through
 * onLocationUpdate, and the provider, provider time and location labels are shared by the status
 * text and those fixes.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.geo.DateFormatter
import app.location.LocationProvider
import com.miberen.mapapp.view.LabelAndValueView
import common.CommonStrings

class ALocationProviderDiagnosticsActivity : AppCompatActivity(), LocationProvider.LocationUpdateListener {

    companion object {}

    private lateinit var lavLocPermissionCoarse: LabelAndValueView
    private lateinit var lavLocPermissionFine: LabelAndValueView
    private lateinit var lavProvider: LabelAndValueView
    private lateinit var lavTime: LabelAndValueView
    private lateinit var lavLocation: LabelAndValueView

    /**
     * Null when the factory in onCreate returns no provider; start and stop then only change the
     * status labels.
     */
    private var locationTracker: LocationProvider? = null
    private lateinit var coordProvider: CoordProvider
    /**
     * Passed both to startUpdates and to isAvailable, so the availability shown matches the mode
     * used for tracking.
     */
    private val followMode = LocationProvider.UsageScenario.FollowPosition
    /**
     * Mutated by the network-only switch and handed as is to startUpdates, so its value at start
     * time is what tracking uses.
     */
    private val trackingOptions = LocationProvider.LocationProfile()

    /**
     * Writes the same text into all three fix labels, hiding whatever the last fix showed.
     */
    private fun showStatusText(txt: String) {
        lavProvider.setValueText(txt)
        lavTime.setValueText(txt)
        lavLocation.setValueText(txt)
    }

    private fun openLocationSettings() {
        try {
            // The catch turns a failure to open the system location settings, for example when no
            // activity handles the intent, into a short toast.
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * If coarse permission is missing, this asks for it with code 123 and returns.
     * onRequestPermissionsResult calls this again once the user has granted it.
     */
    private fun startTracking() {
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                123
            )
            return
        }
        showStatusText(getString(StringRes.tracking_started))
        locationTracker?.startUpdates(this, this, followMode, trackingOptions)
    }

    /**
     * Updates are stopped before the labels are reset, so a late fix cannot overwrite the idle
     * text with stale values.
     */
    private fun stopTracking() {
        locationTracker?.stopUpdates()
        showDefaultStatus()
    }

    private fun updatePermissionStatus() {
        lavLocPermissionCoarse.setValueText(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).toString())
        lavLocPermissionFine.setValueText(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).toString())
    }

    private fun showDefaultStatus() {
        showStatusText(getString(CommonStrings.status_idle))
    }

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result, as when the request dialog is cancelled, leaves the labels and tracking
        // untouched.
        if (grantResults.isEmpty()) return

        when (requestCode) {
            // Codes 121 and 122 come from the permission label taps in onCreate and only refresh
            // the true/false labels.
            121, 122 -> {
                updatePermissionStatus()
            }
            // Code 123 comes from startTracking, which is retried after the labels are refreshed
            // when the permission was granted.
            123 -> {
                updatePermissionStatus()
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTracking()
                }
            }
        }
    }

    /**
     * Only the newest fix is shown; progressInfo is not read.
     */
    override fun onLocationUpdate(lastLocation: Location, progressInfo: List<Location>?) {
        lavProvider.setValueText(CommonUtils.getProviderName(lastLocation.provider))
        lavTime.setValueText(DateFormatter(this).formatTime(lastLocation.time))
        lavLocation.setValueText(coordProvider.formatLocation(lastLocation, " "))
    }

    override fun onDestroy() {
        // Stops the provider before super.onDestroy so it does not call back into a finished
        // activity.
        locationTracker?.stopUpdates()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_location_provider_diagnostics)

        lavLocPermissionCoarse = findViewById(ResourceIds.lav_loc_permission_coarse)
        // Tapping the coarse label asks for the permission when it is missing, otherwise opens the
        // system location settings.
        lavLocPermissionCoarse.setOnClickListener {
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    121
                )
                return@setOnClickListener
            }
            openLocationSettings()
        }
        lavLocPermissionFine = findViewById(ResourceIds.lav_loc_permission_fine)
        lavLocPermissionFine.setOnClickListener {
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    122
                )
                return@setOnClickListener
            }
            openLocationSettings()
        }

        updatePermissionStatus()

        val networkOnlySwitch = findViewById<SwitchCompat>(ResourceIds.switch_network_only)
        // Only changes the profile; it takes effect on the next start.
        networkOnlySwitch.setOnCheckedChangeListener { _, isChecked ->
            trackingOptions.networkOnly = isChecked
        }

        val startStopSwitch = findViewById<SwitchCompat>(ResourceIds.switch_start_stop)
        startStopSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                startTracking()
            } else {
                stopTracking()
            }
            // The network-only switch is locked while tracking so trackingOptions cannot change
            // under a running session.
            networkOnlySwitch.isEnabled = !isChecked
        }

        // These three views must be bound before showDefaultStatus below, since showStatusText
        // writes to all of them.
        lavProvider = findViewById(ResourceIds.lav_provider)
        lavTime = findViewById(ResourceIds.lav_time)
        lavLocation = findViewById(ResourceIds.lav_location)

        showDefaultStatus()

        coordProvider = CoordFormatFactory.fromPreferences(this)

        val lTracker = MapAppSpecificsProvider.getSpecifics(this).getLocationProviderFactory()
            .createProvider(this, "ALocationProviderALM")
        this.locationTracker = lTracker
        // The type id and availability labels are filled only when a provider exists.
        if (lTracker != null) {
            findViewById<LabelAndValueView>(ResourceIds.lav_type_id).setValueText(lTracker.getTypeId())
            findViewById<LabelAndValueView>(ResourceIds.lav_available).setValueText(
                lTracker.isAvailable(
                    this,
                    followMode
                ).toString()
            )
        }
    }
}
