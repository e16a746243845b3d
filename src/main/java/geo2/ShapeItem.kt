/*
 * A stored shape with its polygon points, latitude bounds and style; ShapeKind gives path and area
 * int values.
 */
package geo2

class ShapeItem(
    id: Long,
    name: String,
    val description: String?,
    val time: Long,
    val pointCount: Int,
    val minLat: Double,
    val maxLat: Double,
    val style: Int,
    val polygon: ArrayList<GeoPoint2>
) : StoredItem(id, name, false) {

    enum class ShapeKind(val value: Int) {
        PATH(0), AREA(1);
    }
}
