/*
 * Adds extension functions on MapActivity that capture the map view into an ARGB_8888 bitmap off
 * the main thread. The bitmap then goes either to the print flow or to a PNG file. Both start a
 * coroutine on Main and capture inside an IO block that records any exception. Back on Main, they
 * act only if the activity is still usable, and show the error message in a toast when capture
 * failed.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.print.PrintHelper
import app.dialog2.ListChoiceDialogFragment
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.ScreenUtils
import app.geo.getErrorMessage
import app.geo.Logger

fun MapActivity.printMap() {
    CoroutineScope(Dispatchers.Main).launch {
        // This is written inside the IO block and read only after withContext returns, so the read
        // sees the value from the catch.
        var error: Exception? = null
        val bm = withContext(Dispatchers.IO) {
            try {
                val map = mapView as View
                val bmp = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
                mapView.snapshot(bmp)
                bmp
            } catch (ex: Exception) {
                Logger.logError(ex)
                error = ex
                null
            }
        }

        // The check comes after the background work, since the activity may have finished in the
        // meantime.
        if (DeviceUtils.isActivityUsable(this@printMap)) {
            if (bm != null) {
                val pHelper = PrintHelper(this@printMap)
                pHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
                // The bitmap is recycled only in the completion callback, once the print flow is
                // done with it.
                pHelper.printBitmap(getString(StringRes.PRINT_TITLE), bm) {
                    bm.recycle()
                }
            } else {
                Toast.makeText(this@printMap, error?.getErrorMessage(this@printMap), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

fun MapActivity.saveMapScreenshot(outFile: File) {
    // Orientation stays locked during capture and writing, and is released before the result is
    // handled.
    ScreenUtils.setOrientationLocked(this, true)

    CoroutineScope(Dispatchers.Main).launch {
        val map = mapView as View

        var error: Exception? = null

        val saved = withContext(Dispatchers.IO) {
            try {
                // A view not yet laid out has zero width or height, and createBitmap throws into
                // the catch below.
                val bm = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
                mapView.snapshot(bm)
                // use closes the stream even if compress throws.
                FileOutputStream(outFile).use { fos ->
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                bm.recycle()
                true
            } catch (ex: Exception) {
                Logger.logError(ex)
                error = ex
                false
            }
        }

        // This runs on success and on failure alike, because the catch turns any exception into
        // false.
        ScreenUtils.setOrientationLocked(this@saveMapScreenshot, false)

        if (DeviceUtils.isActivityUsable(this@saveMapScreenshot)) {
            if (saved) {
                // The dialog receives the open and share labels under "slct.arr" and the action
                // code under "action".
                val f = ListChoiceDialogFragment().apply {
                    arguments = Bundle().apply {
                        putStringArray("slct.arr", arrayOf(this@saveMapScreenshot.getString(StringResIds.OPEN_IMAGE), this@saveMapScreenshot.getString(StringResIds.SHARE_IMAGE)))
                        putInt("action", 323)
                    }
                }
                DialogHelper.showDialogIfAlive(this@saveMapScreenshot, f)
            } else {
                Toast.makeText(this@saveMapScreenshot, error?.getErrorMessage(this@saveMapScreenshot), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
