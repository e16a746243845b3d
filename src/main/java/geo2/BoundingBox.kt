/*
 * Represents a latitude/longitude rectangle by its north, south, east and west edges in degrees.
 * It also has Android Parcelable support and a semicolon-separated text form that `parse` reads
 * back. Most mutators change the box in place and return it, so calls such as `normalize` or
 * `extendTo` act on the same instance. The four private corner points are scratch objects that the
 * fill methods overwrite before each distance call, so `maxWidth`, `maxHeight` and `diagonal`
 * share them. A box whose west edge exceeds its east edge is treated as crossing the antimeridian
 * by `containsCoordinate`, `longitudeSpan` and `pointAt`.
 */
package geo2

import android.os.Parcel
import android.os.Parcelable
import app.geo.DistanceCalculator
import app.geo.GeoMath
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.min

class BoundingBox : Parcelable {
    // Reusable corner points for the distance calculations
    private val northWest: GeoPoint
    private val southEast: GeoPoint
    private val southWest: GeoPoint
    private val northEast: GeoPoint

    /**
     * Created on the first distance call and then kept for this instance.
     */
    private val calculator: DistanceCalculator by lazy { DistanceCalculator() }

    /**
     * Prints at most three decimal places and is used only by toString.
     */
    private val formatter: DecimalFormat by lazy { DecimalFormat("###.###")}

    /**
     * The edges have private setters, so only this class changes them, including `clip` writing to
     * another instance.
     */
    var south: Double = 0.0
        private set

    var north: Double = 0.0
        private set
    var west: Double = 0.0
        private set
    var east: Double = 0.0
        private set

    /**
     * An all-zero box is what `union` treats as empty, so a box built here takes the other box's
     * edges on its first union.
     */
    constructor() {
        south = 0.0
        west = 0.0
        north = 0.0
        east = 0.0
        this.northWest = GeoPoint()
        this.southEast = GeoPoint()
        this.southWest = GeoPoint()
        this.northEast = GeoPoint()
    }

    /**
     * Argument order is north, east, south, west, the same order `serialize` writes and `parse`
     * reads.
     */
    constructor(north:Double, east:Double, south:Double, west:Double)
    {
        this.south = south
        this.west = west
        this.north = north
        this.east = east
        this.northWest = GeoPoint()
        this.southEast = GeoPoint()
        this.southWest = GeoPoint()
        this.northEast = GeoPoint()
    }

    /**
     * Only the coordinates of the two corners are read; the passed points are not kept.
     */
    constructor(northWest:GeoPoint, southEast:GeoPoint)
    {
        this.south = southEast.latitude
        this.west = northWest.longitude
        this.north = northWest.latitude
        this.east = southEast.longitude
        this.northWest = GeoPoint()
        this.southEast = GeoPoint()
        this.southWest = GeoPoint()
        this.northEast = GeoPoint()
    }

    constructor(bbox: BoundingBox)
    {
        this.south = bbox.south
        this.west = bbox.west
        this.north = bbox.north
        this.east = bbox.east
        this.northWest = GeoPoint()
        this.southEast = GeoPoint()
        this.southWest = GeoPoint()
        this.northEast = GeoPoint()
    }

    /**
     * Reads north, south, west, east, the order `writeToParcel` writes; changing one order
     * requires changing the other.
     */
    private constructor(parcel:Parcel) {
        this.north = parcel.readDouble()
        this.south = parcel.readDouble()
        this.west = parcel.readDouble()
        this.east = parcel.readDouble()
        this.northWest = GeoPoint()
        this.southEast = GeoPoint()
        this.southWest = GeoPoint()
        this.northEast = GeoPoint()
    }

    // Shrinks h1 to its intersection with h2
    private fun clip(h1:BoundingBox, h2: BoundingBox) {
        // Each edge only moves inward: west and south rise to h2's values, and north and east fall
        // to h2's values.
        if (h1.west < h2.west) h1.west = h2.west
        if (h1.north > h2.north) h1.north = h2.north
        if (h1.east > h2.east) h1.east = h2.east
        if (h1.south < h2.south) h1.south = h2.south
    }

    /**
     * Measures the north edge and the south edge in meters and returns the longer one. The scratch
     * fields are filled under other names, but each distance still pairs the right corners.
     */
    fun maxWidth():Double {
        val nw=this.fillNorthWest(this.northWest)
        val ne=this.fillNorthEast(this.southEast)
        val sw=this.fillSouthWest(this.southWest)
        val se=this.fillSouthEast(this.northEast)
        return max(calculator.distanceMeters(nw,ne), calculator.distanceMeters(sw,se))
    }

    /**
     * Changes this box only when the boxes overlap; otherwise it returns false and leaves the box
     * as it was.
     */
    fun intersectWith(bbox: BoundingBox):Boolean {
        return if (this.overlaps(bbox)) {
            clip(this, bbox)
            true
        } else false
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap; for example,
     * west 0 to east 10 against west 10 to east 20 gives 10<10, which is false.
     */
    fun overlaps(bbox: BoundingBox):Boolean {
        return if(this.west<bbox.east && bbox.west<this.east) {
            this.north>bbox.south && bbox.north>this.south
        } else false
    }

    /**
     * Compares the doubles exactly, and a null argument gives false.
     */
    fun isEqual(other:BoundingBox?):Boolean {
        return other!=null &&this.north == other.north && this.south == other.south
                && this.east == other.east && this.west == other.west
    }

    /**
     * North must exceed south and east must exceed west, so a zero-size box or a box with west
     * greater than east is never valid.
     */
    val isValid:Boolean
        get() = this.north<=90.0 && this.south>=-90.0 &&
            this.east<=180.0 && this.west>=-180.0 && this.north>this.south &&
            this.east>this.west

    val crossesAntimeridian:Boolean
        get() = this.west>this.east

    /**
     * Clamps latitudes to ±90. Kotlin's % keeps the dividend's sign, so east 200 becomes 200-360 =
     * -160 and west -200 becomes -200+360 = 160.
     */
    fun normalize():BoundingBox {
        if (this.north > 90.0) {
            this.north = 90.0
        }

        if (this.south < -90.0) {
            this.south = -90.0
        }

        if (this.east % 360 > 180.0) {
            this.east = this.east % 360 - 360
        }

        if (this.west % 360 < -180.0) {
            this.west = this.west % 360 + 360
        }

        return this
    }

    fun setBounds(north:Double, east:Double, south:Double, west:Double) {
        this.north = north
        this.south = south
        this.west = west
        this.east = east
    }

    fun setFrom(bbox: BoundingBox) {
        this.north = bbox.north
        this.south = bbox.south
        this.west = bbox.west
        this.east = bbox.east
    }

    fun setWestSouth(west:Double, south:Double) {
        this.west = west
        this.south = south
    }

    fun setEastNorth(east: Double, north:Double) {
        this.east = east
        this.north = north
    }

    /**
     * Order is north;east;south;west, so north 10, east 20, south -5, west 5 gives
     * "10.0;20.0;-5.0;5.0".
     */
    fun serialize():String {
        return "${this.north};${this.east};${this.south};${this.west}"
    }

    /**
     * Tries up to four tests and returns on the first match. In every test the north edge is
     * inclusive and the south edge exclusive.
     */
    fun containsCoordinate(lat: Double, lon: Double):Boolean {
        var normLon: Double
        var normLon2: Double
        var normLat:Double

        if(lat<=this.north && lat>this.south && lon>=this.west && lon<=this.east)
            return true

        // With west 170 and east -170, lon -175 fails the first test, becomes 185 here and lies in
        // [170, 190], so the call returns true.
        if(this.crossesAntimeridian) {
            normLon2=this.east+360
            normLon=if(lon<0.0) lon+360 else lon
            if(lat<=this.north && lat>this.south && normLon>=this.west && normLon<=normLon2)
                return true
        }

        // The third test compares the coordinates, after GeoMath.calc normalizes them, against the
        // unchanged edges.
        normLat=GeoMath.calc.normalizeLatitude(lat);
        normLon=GeoMath.calc.normalizeLongitude(lon)

        if(normLat<=this.north && normLat>this.south && normLon>=this.west && normLon<=this.east)
            return true

        // For a box whose west edge lies below -180 and whose east edge is negative, both edges
        // are shifted by +360 before comparing the normalized longitude.
        return (this.west<-180.0 && this.east<0 &&
                normLat<=this.north && normLat>this.south && normLon>=this.west+360 &&
                normLon<=this.east+360)
    }

    /**
     * Inclusive on all four edges, using raw longitudes with no antimeridian handling.
     */
    operator fun contains(bbox:BoundingBox):Boolean {
        return (bbox.north<=this.north && bbox.south>=this.south
                && bbox.east<=this.east && bbox.west>=this.west)
    }

    /**
     * Delegates to containsCoordinate, so `point in box` follows the same antimeridian rules.
     */
    operator fun contains(gPoint:GeoPoint2):Boolean {
        return this.containsCoordinate(gPoint.latitude, gPoint.longitude)
    }

    override fun describeContents():Int {
        return 0
    }

    /**
     * Grows the box in place to include the point; for example, N10 S0 W0 E10 extended to (15, -5)
     * becomes N15 S0 W-5 E10.
     */
    fun extendTo(lat: Double, lon: Double):BoundingBox {
        this.setBounds(max(this.north, lat), max(this.east, lon), min(this.south, lat), min(this.west, lon))
        return this
    }

    override fun equals(other: Any?):Boolean {
        // A null other passes the `is BoundingBox?` check, but isEqual then returns false.
        // hashCode is overridden alongside this.
        return other is BoundingBox?&&this.isEqual(other)
    }

    override fun hashCode():Int {
        // Adding 0.0 maps -0.0 to 0.0, which isEqual treats as the same value.
        var result = (this.north + 0.0).hashCode()
        result = 31 * result + (this.south + 0.0).hashCode()
        result = 31 * result + (this.east + 0.0).hashCode()
        result = 31 * result + (this.west + 0.0).hashCode()
        return result
    }

    /**
     * A null argument returns this unchanged. An all-zero box copies hnew. Otherwise each edge
     * takes the outer of the two values, changing this box.
     */
    fun union(hnew:BoundingBox?):BoundingBox {
        if(hnew==null)
            return this

        if (this.south == 0.0 && this.north == 0.0 && this.east == 0.0 && this.west == 0.0) {
            this.setFrom(hnew)
        } else {
            this.south = min(this.south, hnew.south)
            this.west = min(this.west, hnew.west)
            this.north = max(this.north, hnew.north)
            this.east = max(this.east, hnew.east)
        }
        return this
    }

    /**
     * The default argument allocates a new point on each call; passing reuse avoids that.
     */
    fun center(reuse: GeoPoint = GeoPoint()):GeoPoint {
            return this.pointAt(0.5f, 0.5f, reuse)
    }

    /**
     * The scratch points are reused, so this result comes from the current edges only.
     */
    fun diagonal():Double {
        val nw=this.fillNorthWest(this.northWest)
        val se=this.fillSouthEast(this.southEast)
        return calculator.distanceMeters(nw, se)
    }

    /**
     * Fractions are measured from the north-west corner, with latitude going south and longitude
     * going east. For west 170 and east -170 (span 20), lonFraction 0.75 gives 185, which wraps to
     * -175.
     */
    fun pointAt(lonFraction: Float, latFraction: Float, reuse: GeoPoint?):GeoPoint {
        var reuse2 = reuse
        if (reuse2==null)
            reuse2= GeoPoint()

        var lat=this.north-this.latitudeSpan()*latFraction
        var lon=this.west+this.longitudeSpan()*lonFraction
        // The loops bring the result back into ±90 and ±180; a value of exactly 180 is left as it
        // is.
        while(lat>90.0)
            lat -= 180.0
        while(lat<-90.0)
            lat += 180.0
        while(lon>180.0)
            lon -= 360.0
        while(lon<-180.0)
            lon += 360.0
        reuse2.set(lat, lon)
        return reuse2
    }

    /**
     * Measures the west edge and the east edge and returns the longer one.
     */
    fun maxHeight():Double {
        val nw=this.fillNorthWest(this.northWest)
        val ne=this.fillNorthEast(this.southEast)
        val sw=this.fillSouthWest(this.southWest)
        val se=this.fillSouthEast(this.northEast)
        return max(calculator.distanceMeters(nw, sw), calculator.distanceMeters(ne, se))
    }

    fun latitudeSpan():Double {
        return kotlin.math.abs(this.north-this.south)
    }

    /**
     * For a crossing box with west 170 and east -170, the span is 190-170 = 20.
     */
    fun longitudeSpan():Double {
        val endLon = if (this.crossesAntimeridian) this.east + 360 else this.east
        return kotlin.math.abs(endLon - this.west)
    }

    override fun toString():String {
        return "N:${this.formatter.format(this.north)} - S:${this.formatter.format(
            this.south)}; W:${this.formatter.format(this.west)}- E:${this.formatter.format(this.east)}"
    }



    fun fillNorthEast(reuse: GeoPoint = GeoPoint()):GeoPoint {
            reuse.set(this.north, this.east)
            return reuse
    }

    /**
     * Writes north, south, west, east, the order the private parcel constructor reads.
     */
    override fun writeToParcel(dest: Parcel, flags:Int) {
        dest.writeDouble(this.north)
        dest.writeDouble(this.south)
        dest.writeDouble(this.west)
        dest.writeDouble(this.east)
    }

    fun fillNorthWest(reuse:GeoPoint):GeoPoint {
        reuse.set(this.north, this.west)
        return reuse
    }

    fun fillSouthEast(reuse: GeoPoint):GeoPoint {
        return reuse.set(this.south, this.east)
    }

    fun fillSouthWest(reuse: GeoPoint):GeoPoint {
        reuse.set(this.south, this.west)
        return reuse
    }

    companion object {

        @JvmField
        val CREATOR = object:Parcelable.Creator<BoundingBox> {
            override fun createFromParcel(parcel:Parcel): BoundingBox {
                return BoundingBox(parcel)
            }
            override fun newArray(size:Int): Array<BoundingBox?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Latitudes stop at ±85. The `world` getter returns this same instance each time, so the
         * in-place methods called on it change it for every caller.
         */
        private val WORLD = BoundingBox(85.0, 180.0, -85.0, -180.0)

        val world: BoundingBox
            get() {
                return WORLD
            }

        /**
         * Tracks the minimum and maximum latitude and longitude. After the first consecutive pair
         * that GeoMath.calc reports as crossing the dateline, crossing is no longer tested. An
         * empty list leaves the Int.MIN_VALUE and Int.MAX_VALUE starting values as the edges.
         */
        fun fromPointList(gPoints: List<GeoPoint2>): BoundingBox {
            var maxLon = Int.MIN_VALUE.toDouble()
            var minLon = Int.MAX_VALUE.toDouble()
            var maxLat = Int.MIN_VALUE.toDouble()
            var minLat = Int.MAX_VALUE.toDouble()

            var previous:GeoPoint2? = null
            var crossesDateline = false
            for (pt in gPoints) {
                if(!crossesDateline && previous!=null)
                    crossesDateline = GeoMath.calc.crossesDateline(previous, pt)
                val lat=pt.latitude
                val lon=pt.longitude
                minLat=min(minLat, lat)
                minLon=min(minLon, lon)
                maxLat=max(maxLat, lat)
                maxLon=max(maxLon, lon)
                previous = pt
            }
            // On a crossing, east and west are swapped so that west exceeds east: points at lon
            // 170 and -170 give west 170 and east -170.
            return BoundingBox(maxLat, if(crossesDateline) minLon else maxLon, minLat, if(crossesDateline) maxLon else minLon)
        }

        fun fromPoints(vararg points: GeoPoint2): BoundingBox {
            return fromPointList(listOf(*points))
        }

        fun parse(s: String?): BoundingBox {
            if(s==null)
                throw kotlin.IllegalArgumentException()
            val list = s.split(";")

            if (list.size < 4) {
                throw kotlin.IllegalArgumentException()
            }
            val north=list[0].toDouble()
            val east=list[1].toDouble()
            val south=list[2].toDouble()
            val west=list[3].toDouble()

            return BoundingBox(north, east, south, west)
        }
    }
}
