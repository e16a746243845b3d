/*
 * Hosts a CachedMapsFragment that gets the intent extras as its arguments. When the button in the
 * long-running task progress dialog asks for an action, it opens the bulk download progress
 * screen.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import com.miberen.mapapp.lrt.LongRunningTaskProgressDialogFragment

@StabilityInferred(parameters = 0)
class CachedMapsListFragmentActivity : BaseMapActivity(), LongRunningTaskProgressDialogFragment.LongRunningTaskProgressDialogButtonHandler {

    /**
     * This activity stays on the back stack beneath the progress screen it starts.
     */
    override fun onActionRequested() {
        startActivity(Intent(this, BulkDownloadProgressFragmentActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on first creation, so recreation keeps the restored fragment instead of
        // replacing it with a new one.
        if (savedInstanceState == null) {
            val fm = CachedMapsFragment().apply {
                arguments = intent.extras
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fm).commit()
        }
    }
}
