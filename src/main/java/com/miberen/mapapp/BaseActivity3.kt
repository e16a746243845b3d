/*
 * Gives activities an optional content layout and an action bar whose home/up button closes the
 * screen. onCreate sets up both, and onOptionsItemSelected sends the home item to closeActivity.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Base for activities.
 *
 */
abstract class BaseActivity3(private val layoutResId: Int = -1) : AppCompatActivity() {

    /**
     * Subclasses can override this to change what the up button does. By default the activity just
     * finishes.
     */
    protected open fun closeActivity() = finish()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (layoutResId != -1) setContentView(layoutResId)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true)
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            closeActivity()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
