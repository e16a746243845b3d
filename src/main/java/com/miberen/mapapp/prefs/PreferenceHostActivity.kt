/*
 * Shows a single preference fragment as the whole content of the activity. That fragment is either
 * the generic PrefsFragment, built from a preference resource id that travels in its arguments, or
 * a fragment the subclass passes in. It is attached only on first creation and under the tag
 * "pref_frag". The action bar's up button closes the activity.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import app.settings.BasePrefsFragment

/**
 * A generic host for [PreferenceFragmentCompat] implementations.
 */
abstract class PreferenceHostActivity : AppCompatActivity {

    /**
     * Adds preferences only when its arguments hold "prefs_res_id". Without that key the screen
     * gets no preferences.
     */
    class PrefsFragment : BasePrefsFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            arguments?.takeIf { it.containsKey("prefs_res_id") }?.let { bundle ->
                val prefsResId = bundle.getInt("prefs_res_id")
                addPreferencesFromResource(prefsResId)
                // Runs only after the resource is added, because it is handed the screen that the
                // resource built.
                updateSummaries(preferenceScreen)
            }
        }

        companion object
    }

    companion object

    private val fragment: PreferenceFragmentCompat

    /**
     * @param prefsResId Resource Id of a preference definition resource.
     */
    protected constructor(prefsResId: Int) : super() {
        // The fragment exists as soon as the activity is constructed, but it is attached only in
        // onCreate.
        fragment = PrefsFragment()
        val bundle = Bundle().apply {
            // This key must match the one PrefsFragment checks, or the fragment shows nothing.
            putInt("prefs_res_id", prefsResId)
        }
        fragment.arguments = bundle
    }

    protected constructor(frg: PreferenceFragmentCompat) : super() {
        fragment = frg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the fragment it already holds, so attaching
        // again would stack a second copy. The instance made by the constructor then goes unused.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, "pref_frag")
                .commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up closes this activity instead of navigating to a parent.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
