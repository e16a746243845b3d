/*
 * Start screen that gates entry to the main activity. On a fresh start, it either shows the
 * license fragment or asks LicenseViewModel to begin initialisation. The view model's stage,
 * status and cache-state LiveData drive the progress bar, the label and dispatchLicenseEvent. An
 * Ok state sets up billing, and a successful billing result launches the main activity. Warning
 * states show dialogs tagged with action codes, which the dialog callbacks route to exit, to
 * cache-root selection or to continuing with billing. Accepting the license leads to the
 * cache-root dialog, and picking a folder restarts initialisation.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.LicenseViewModel.CacheState as LicenseEvent
import app.dialog2.AlertDialogFragment
import app.dialog2.CacheDirDialogFragment
import app.dialog2.CacheRootSelectionDialogFragment as CacheRootSelectionDialog
import res.DialogTheme
import res.StringRes
import app.geo.DialogHelper
import app.geo.Logger as ErrorLogger
import app.geo.ThemeHelper
import java.io.File

class MapAppStartActivity2 : FragmentActivity(), AlertDialogFragment.Callback, LicenseFragment.LicenseListener,
    CacheRootSelectionDialog.FolderSelectListener {

    /**
     * Obtained through viewModels, so the same instance survives configuration changes and its
     * LiveData replays the latest values to the new observers.
     */
    private val licenseViewModel by viewModels<LicenseViewModel>()
    private lateinit var prgBar: ProgressBar
    private lateinit var prgStatusTV: TextView

    /**
     * Re-read on every access rather than cached.
     */
    private val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Forwards the first-start and recovery flags, plus a registered intent action, as extras. It
     * then finishes so this screen leaves the back stack.
     */
    private fun launchMainActivity() {
        val specifics = MapAppSpecificsProvider.getSpecifics(this)

        val intent = Intent(this, specifics.mainActivityClass)
        if (licenseViewModel.isFirstStart()) {
            intent.putExtra("frst.strt", true)
        }
        if (licenseViewModel.isRecoveryMode()) {
            intent.putExtra("recovery_mode", true)
        }

        val action = getIntent().action
        // Only actions listed by ActionRegistry are passed on; any other action is dropped.
        if (action != null && ActionRegistry.getActions().contains(action)) {
            intent.putExtra("as_action", action)
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }

    private fun initializeBilling() {
        val adManager = MapAppSpecificsProvider.getSpecifics(this)
        val overlay = adManager.getOverlay(application)

        // Billing setup runs only when isPro is true; otherwise the user gets a dialog whose only
        // button is exit.
        if (overlay.isPro(this)) {
            overlay.initialize(application, object : MapOverlay.ResultCallback {
                override fun onResult(result: MapOverlay.OverlayResult) {
                    // Ignores a result that arrives once the activity is finishing, so nothing is
                    // launched or shown on a closing screen.
                    if (isFinishing) return

                    ErrorLogger.logMessage("IAB setup finished with state $result")
                    // Any state other than ERROR counts as success.
                    if (result.state != MapOverlay.OverlayResult.ResultStatus.ERROR) {
                        launchMainActivity()
                    } else {
                        AlertDialogFragment().apply {
                            val b = Bundle()
                            b.putString("title", this@MapAppStartActivity2.getString(StringRes.error))
                            b.putString("msg", result.value)
                            b.putString("bt.pos.txt", this@MapAppStartActivity2.getString(AppStrings.exit))
                            b.putString("bt.neg.txt", this@MapAppStartActivity2.getString(StringRes.proceed))
                            // Action 5: the positive button and dismissal finish the activity,
                            // while the negative button calls initializeBilling again.
                            b.putInt("action", 5)
                            arguments = b
                        }.also { dlg ->
                            DialogHelper.showOrAddDialog(supportFragmentManager, dlg, true)
                        }
                    }
                }
            })
        } else {
            AlertDialogFragment().apply {
                val b = Bundle()
                b.putString("title", this@MapAppStartActivity2.getString(StringRes.error))
                b.putString("msg", this@MapAppStartActivity2.getString(AppStrings.billingNotAvailable))
                b.putString("bt.pos.txt", this@MapAppStartActivity2.getString(AppStrings.exit))
                b.putBoolean("dlg_cnc", false)
                // The negative button is hidden, so this action-5 dialog offers only the exit path
                // through onDialogResult.
                b.putBoolean("bt.neg.visible", false)
                b.putInt("action", 5)
                arguments = b
            }.also { dlg ->
                DialogHelper.showOrAddDialog(supportFragmentManager, dlg, true)
            }
        }
    }

    /**
     * Turns each cache state from the view model into the next step; states not listed here do
     * nothing.
     */
    private fun dispatchLicenseEvent(event: LicenseEvent) {
        when (event) {
            LicenseEvent.Ok -> {
                initializeBilling()
            }

            LicenseEvent.WarningLowMemory -> {
                AlertDialogFragment().apply {
                    val b = Bundle()
                    b.putString("title", this@MapAppStartActivity2.getString(AppStrings.lowMemoryTitle))
                    b.putString("msg", this@MapAppStartActivity2.getString(AppStrings.lowMemoryMessage))
                    b.putString("bt.pos.txt", this@MapAppStartActivity2.getString(AppStrings.exit))
                    b.putString("bt.neg.txt", this@MapAppStartActivity2.getString(StringRes.proceed))
                    // Action 1: exit finishes the activity, and proceed continues to billing
                    // despite the warning.
                    b.putInt("action", 1)
                    arguments = b
                }.also { dlg ->
                    DialogHelper.showOrAddDialog(supportFragmentManager, dlg, true)
                }
            }

            LicenseEvent.ErrorCacheDirNotWritable -> {
                var addedCachDirDialog = false
                // When a secondary external directory exists, the cache-directory dialog with
                // action 3 is shown; otherwise the plain alert with action 2 is shown. Both route
                // their positive button to cache-root selection and their negative button to
                // billing.
                if (AppHelper.getSecondaryExternalDir(this) != null) {
                    CacheDirDialogFragment().apply {
                        arguments = Bundle().apply {
                            putInt("action", 3)
                            putString(
                                "bt.neg.txt",
                                this@MapAppStartActivity2.getString(StringRes.proceed)
                            )
                            putString(
                                "bt.pos.txt",
                                this@MapAppStartActivity2.getString(AppStrings.changeCacheDir)
                            )
                        }
                    }.also {
                        // commitAllowingStateLoss does not throw if the activity state was already
                        // saved, at the cost of the transaction possibly being lost.
                        supportFragmentManager
                            .beginTransaction()
                            .add(it, "dialog")
                            .commitAllowingStateLoss()
                        addedCachDirDialog = true
                    }
                }

                if (!addedCachDirDialog) {
                    AlertDialogFragment().apply {
                        val b = Bundle()
                        b.putString(
                            "title",
                            this@MapAppStartActivity2.getString(AppStrings.cacheDirErrorTitle)
                        )
                        b.putString(
                            "msg",
                            this@MapAppStartActivity2.getString(AppStrings.cacheDirErrorMessage)
                        )
                        b.putString("bt.pos.txt", this@MapAppStartActivity2.getString(AppStrings.changeCacheDir))
                        b.putString("bt.neg.txt", this@MapAppStartActivity2.getString(StringRes.proceed))
                        b.putInt("action", 2)
                        arguments = b
                    }.also { dlg ->
                        DialogHelper.showOrAddDialog(supportFragmentManager, dlg, true)
                    }
                }
            }

            else -> {
                // noop
            }
        }
    }

    /**
     * The tag dlg.cache_root is how onRequestPermissionsResult finds this dialog again.
     */
    private fun showCacheRootDialog() {
        CacheRootSelectionDialog().apply {
            setStyle(DialogFragment.STYLE_NORMAL, DialogTheme.dialogStyle)
        }.show(
            supportFragmentManager, "dlg.cache_root"
        )
    }

    /**
     * Hands off to the selection activity and closes, so the start flow ends here.
     */
    private fun openCacheRootSelection() {
        startActivity(Intent(this, CacheRootSelectionActivity::class.java))
        finish()
    }

    override fun onDialogResult(requestCode: Int, data: Intent?) {
        when (requestCode) {
            // Actions 1 and 5 treat the positive choice as exit.
            1,
            5 -> {
                finish()
            }

            // Actions 2 and 3 both open the cache-root selection activity.
            2,
            3 -> {
                openCacheRootSelection()
            }

            17 -> {
                // requestCode 17 is reused as the permission request code, so
                // onRequestPermissionsResult can route the grant back to the cache-root dialog.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode
                )
            }

            else -> {
                // noop
            }
        }
    }

    override fun onDialogNegative(requestCode: Int, data: Intent?) {
        when (requestCode) {
            // For every warning action, the negative choice means proceed, which continues
            // straight to billing.
            1,
            2,
            3,
            5 -> {
                initializeBilling()
            }

            else -> {
                //noop
            }
        }
    }

    override fun onDialogNeutral(requestCode: Int) {

    }

    override fun onDialogDismissed(requestCode: Int) {
        when (requestCode) {
            // Only the action-5 dialog ends the activity on dismissal; other dismissals leave the
            // screen waiting.
            5 -> finish()
        }
    }

    override fun onLicenseAccepted() {
        // Once stored, this flag makes later fresh starts skip the license fragment, because
        // setLicenseRequired receives its negation in onCreate.
        defaultPreferences.edit {
            putBoolean("lic.accepted", true)
        }

        showCacheRootDialog()
    }

    override fun onLicenseDeclined() {
        finish()
    }

    /**
     * Saves the chosen root and marks it as picked from the list, then restarts initialisation.
     * Its cache-state result comes back through the observer set up in onCreate.
     */
    override fun folderSelected(cacheRoot: File) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.edit {
            putString("sdcard.cache.root", cacheRoot.absolutePath)
            putBoolean("cache_selected_from_list", true)
        }
        licenseViewModel.startInit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = defaultPreferences
        val largeScreen = ThemeHelper.isLargeScreen(this)
        // Small screens are forced to day mode, while large screens follow the stored theme
        // preference. Both run before super.onCreate so the mode applies when this activity is
        // created.
        if (!largeScreen) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            ThemeHelper.applyThemePreference(prefs)
        }

        super.onCreate(savedInstanceState)

        ErrorLogger.init(applicationContext)

        // Stored in the view model so launchMainActivity can forward it to the main activity.
        licenseViewModel.setRecoveryMode(
            intent.getBooleanExtra("recovery_mode", false)
        )

        setContentView(LayoutIds.activityStart)

        prgBar = findViewById(ResourceIds.progressBar2)
        // Progress runs on a 0 to 10 scale and starts at 1 before the first stage value arrives.
        prgBar.max = 10
        prgBar.progress = 1
        prgStatusTV = findViewById(ResourceIds.statusLabel)

        // set observers
        licenseViewModel.stage.observe(this) { value ->
            prgBar.progress = value
        }

        licenseViewModel.statusMessage.observe(this) { value ->
            prgStatusTV.text = value
        }

        // Each emitted cache state is dispatched, and this observer is what advances the start
        // flow.
        licenseViewModel.cacheState.observe(this) { value ->
            dispatchLicenseEvent(value)
        }

        // On recreation, the restored fragments and the retained view model carry the flow, so
        // neither the license fragment nor initialisation is started again.
        if (savedInstanceState == null) {
            licenseViewModel.setLicenseRequired(
                !prefs.getBoolean("lic.accepted", false)
            )

            // first start: show the license fragment
            if (licenseViewModel.isFirstStart()) {
                val fm = supportFragmentManager
                val f: Fragment = LicenseFragment()
                var commitDone = false

                // When this resource flag is true and a consent state exists, the license fragment
                // is told to show its consent tab and committed with state loss allowed. In every
                // other case it is added without arguments by a normal commit under the same lic
                // tag.
                if (getResources().getBoolean(ColorResIds.colorIdB)) {
                    val ctxt = applicationContext
                    if (MapAppSpecificsProvider.getSpecifics(ctxt)
                            .getConsentState(ctxt) != null
                    ) {
                        val args = Bundle()
                        args.putBoolean("euAdsConsentTab", true)
                        f.setArguments(args)

                        fm
                            .beginTransaction()
                            .add(ResourceIds.container, f, "lic")
                            .commitAllowingStateLoss()
                        commitDone = true
                    }
                }
                if (!commitDone) {
                    fm
                        .beginTransaction()
                        .add(ResourceIds.container, f, "lic")
                        .commit()
                }
            } else {
                licenseViewModel.startInit()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // an empty result means the request was interrupted
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }

        when (requestCode) {
            17 -> {
                // A grant for request 17 lets the cache-root dialog, found by its tag, confirm the
                // selection it held back while the permission was pending. Nothing happens if that
                // dialog is gone.
                supportFragmentManager.findFragmentByTag("dlg.cache_root")?.also {
                    (it as CacheRootSelectionDialog).confirmPendingSelection()
                }
            }
        }
    }
}
