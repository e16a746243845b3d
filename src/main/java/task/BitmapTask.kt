/*
 * Runs a subclass's loadBitmap on the Default dispatcher and passes the result to onBitmapLoaded
 * on the main thread. By default a non-null bitmap goes to the print dialog, scaled to fit the
 * page.
 */
package task

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import androidx.print.PrintHelper
import app.geo.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes

/**
 * Makes a bitmap off the main thread ([loadBitmap]) and prints it from [fragAct] once loaded.
 */
abstract class BitmapTask(private val fragAct: FragmentActivity) {

    protected abstract fun loadBitmap(): Bitmap?

    open fun onBitmapLoaded(result: Bitmap?) {
        // A null bitmap or an unusable activity ends the task with nothing shown; an override
        // replaces the printing.
        if (result != null && DeviceUtils.isActivityUsable(fragAct)) {
            val pHelper = PrintHelper(fragAct)
            pHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            pHelper.printBitmap(fragAct.getString(StringRes.PRINT_TITLE), result)
        }
    }

    fun execute() {
        CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.Default) { loadBitmap() }
            onBitmapLoaded(bmp)
        }
    }
}
