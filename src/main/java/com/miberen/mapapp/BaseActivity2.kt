/*
 * Hosts one WaypointFolderFragment, supplied by the subclass, as the whole content view. After
 * recreation it finds that fragment again by the tag "frg". The back key goes to closeActivity,
 * which lets the fragment navigate up first and finishes the activity only when the fragment
 * cannot. When the license check fails, a helper from MapAppSpecificsProvider is kept and called
 * on create, pause, resume and before finishing. Activity and permission results go to
 * WizardLauncher first.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.miberen.mapapp.wizard.WizardLauncher

abstract class BaseActivity2 : BaseActivity3() {

    companion object

    /**
     * Set in onCreate, so using it earlier, for example through closeActivity, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var frg: WaypointFolderFragment

    /**
     * Stays null when checkLicense passes or resolveSpecifics returns null, and each ?. call then
     * does nothing.
     */
    private var lifecycleHelper: AdHelper? = null

    override fun closeActivity() {
        // A true result means the fragment handled the step itself, so the activity stays open.
        if (!frg.navigateUp()) {
            lifecycleHelper?.canShowBanner(this)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK with non-null data is handled. WizardLauncher gets it first, and super
        // sees it only when WizardLauncher returns false.
        when (resultCode) {
            RESULT_OK -> {
                data?.let {
                    if (!WizardLauncher.onActivityResult(this, requestCode, resultCode, it)) {
                        super.onActivityResult(requestCode, resultCode, it)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            frg = createContentFragment()

            intent?.let { i ->
                i.extras?.let { extras ->
                    frg.arguments = extras
                }
            }

            val trans = supportFragmentManager.beginTransaction()
            trans.add(android.R.id.content, frg, "frg").commit()
        } else {
            // The cast throws if no fragment is found under "frg" or it has another type.
            frg = supportFragmentManager.findFragmentByTag("frg") as WaypointFolderFragment
        }

        if (!AppHelper.checkLicense(application)) {
            MapAppSpecificsProvider.getSpecifics(this).resolveSpecifics(this)?.let {
                lifecycleHelper = it
                it.onBannerLoaded(this)
            }
        }
    }

    /**
     * When the back key was pressed, do the expected closing of the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity()
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        lifecycleHelper?.clearState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the request code reaches WizardLauncher. Permissions and grantResults are not
        // passed on, and super is not called.
        WizardLauncher.onPermissionResult(this, requestCode)
    }

    override fun onResume() {
        super.onResume()
        lifecycleHelper?.release()
    }

    abstract fun createContentFragment(): WaypointFolderFragment
}
