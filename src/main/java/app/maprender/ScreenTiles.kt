/*
 * Estimates how many 256-pixel tiles, plus one extra row and column, cover the default display.
 */
package app.maprender

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import kotlin.math.ceil

object ScreenTiles {

    fun tileCount(ctx: Context): Int {
        val size = Point()
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(size)
        // The integer division floors before ceil, so a width of 1080 gives 1080/256 = 4, plus 1,
        // which is 5.
        val widthCnt = (ceil((size.x / 256).toDouble()) + 1).toInt()
        val heightCnt = (ceil((size.y / 256).toDouble()) + 1).toInt()
        return widthCnt * heightCnt
    }
}
