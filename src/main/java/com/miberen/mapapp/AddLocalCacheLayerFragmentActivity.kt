/*
 * Hosts AddLocalCacheLayerFragment and sends it the folder picked through an activity result with
 * request code 1. The save on confirm goes through onActionConfirmed, and onPreviewShown marks the
 * screen dirty.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class AddLocalCacheLayerFragmentActivity : ExitConfirmActivity() {

    companion object

    private lateinit var frg: AddLocalCacheLayerFragment

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Cancelled picks, and results without a data URI, never reach the fragment.
        if (resultCode != Activity.RESULT_OK)
            return

        if (requestCode == 1) {
            if (resultData != null) {
                resultData.data?.let { folderUri ->
                    frg.onFolderPicked(folderUri)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fMgr = supportFragmentManager
        // After a recreation the system restores the fragment itself, so it is looked up by its
        // tag rather than added a second time.
        if (savedInstanceState == null) {
            frg = AddLocalCacheLayerFragment()
            fMgr.beginTransaction().add(android.R.id.content, frg, "tag").commit()
        } else {
            frg = fMgr.findFragmentByTag("tag") as AddLocalCacheLayerFragment
        }
    }

    override fun onActionConfirmed() {
        frg.saveLayer()
    }

    /** The scanned folder's preview is shown: the layer can be saved, so the confirm action appears. */
    fun onPreviewShown() {
        markDirty()
    }
}
