/*
 * Pairs each geometry kind with a stable integer code and turns codes into kinds, or kinds into
 * localized labels through a Context.
 */
package app.drawing.objects

import android.content.Context
import common.CommonStrings
import res.StringRes

enum class GeometryType(val code: Int) {
    Point(0),
    Path(1),
    Polygon(2),
    MultiPolygon(3);

    companion object LabelProvider {

        fun fromCode(code: Int): GeometryType {
            // Scans all entries in order; an unknown code makes first throw NoSuchElementException
            // instead of returning null.
            return values().first { typ -> typ.code == code }
        }

        fun getLabel(ctx: Context, type: GeometryType): String {
            val labelRes = when (type) {
                Point -> StringRes.geometry_point
                Path -> StringRes.geometry_path
                Polygon -> StringRes.geometry_polygon
                MultiPolygon -> CommonStrings.multi_polygon
            }
            return ctx.getString(labelRes)
        }
    }
}
