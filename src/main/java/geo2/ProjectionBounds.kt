/*
 * Holds an envelope given by west, south, east and north edges in the coordinate system named by
 * srid. `union`, `copyFrom` and `fromBoundingBox` change the instance and return it. `serialize`
 * writes srid;west;north;east;south, and `parse` reads the fields back by that same position.
 */
package geo2

import app.geo.Logger
import org.apache.commons.lang3.builder.HashCodeBuilder
import kotlin.math.max
import kotlin.math.min

class ProjectionBounds {


    var west:Double
    var south:Double
    var east:Double
    var north:Double

    /**
     * The no-argument constructor sets -1.
     */
    var srid:Int

    constructor(west:Double, south:Double, east:Double, north:Double, srid:Int) {
        this.srid = srid
        this.west = west
        this.south = south
        this.east = east
        this.north = north
    }

    /**
     * No method of this class sets or reads this field.
     */
    var bounds:BoundingBox? = null

    constructor() {
        this.srid = -1
        this.west = 0.0
        this.south = 0.0
        this.east = 0.0
        this.north = 0.0
    }

    /**
     * Follows BoundingBox.union. All-zero edges count as empty, so hnew's srid is copied too;
     * otherwise this srid is kept unchanged and the edges are merged whatever the srid values.
     */
    fun union(hnew:ProjectionBounds?):ProjectionBounds {
        if(hnew==null)
            return this
        if (this.east == 0.0 && this.north == 0.0 && this.west == 0.0 && this.south == 0.0) {
            this.copyFrom(hnew)
        } else {
            this.south = min(this.south, hnew.south)
            this.west = min(this.west, hnew.west)
            this.north = max(this.north, hnew.north)
            this.east = max(this.east, hnew.east)
        }
        return this
    }

    /**
     * Subtracting the smaller edge from the larger keeps the width non-negative whatever order the
     * edges are in.
     */
    fun getWidth():Double {
        return max(this.east, this.west) - min(this.east, this.west)
    }

    val height:Double
        get() = max(this.south, this.north) - min(this.south, this.north)

    override fun equals(other:Any?):Boolean {
        return (other is ProjectionBounds && this.srid == other.srid
            && this.west == other.west && this.south == other.south
            && this.east == other.east && this.north == other.north)
    }

    /**
     * Hashes the same five fields that equals compares.
     */
    override fun hashCode():Int {
        val builder=HashCodeBuilder()
        builder.append(this.west)
        builder.append(this.south)
        builder.append(this.east)
        builder.append(this.north)
        builder.append(this.srid)
        return builder.toHashCode()
    }

    /**
     * Copies the edges unchanged and leaves `bounds` untouched.
     */
    fun fromBoundingBox(bbox: BoundingBox):ProjectionBounds {
        // EPSG:4326 (WGS 84)
        this.srid = 4326
        this.west = bbox.west
        this.east = bbox.east
        this.north = bbox.north
        this.south = bbox.south
        return this
    }

    fun copyFrom(other: ProjectionBounds):ProjectionBounds {
        this.srid = other.srid
        this.west = other.west
        this.south = other.south
        this.east = other.east
        this.north = other.north
        return this
    }

    /**
     * For example, srid 4326, west 5, north 10, east 20, south -5 gives "4326;5.0;10.0;20.0;-5.0".
     */
    fun serialize():String {
        return "${this.srid.toString()};${this.west};${this.north};${this.east};${this.south}"
    }

    companion object EnvelopeParser {
        /**
         * Fewer than five fields throws IllegalArgumentException. A bad number is logged and gives
         * null instead of throwing.
         */
        fun parse(ps: String):ProjectionBounds? {
            val list = ps.split(";")

            if(list.size<5) {
                throw IllegalArgumentException()
            }

            return try {
                val srid:Int = list[0].toInt()
                val west:Double = list[1].toDouble()
                val south:Double = list[4].toDouble()
                val east:Double = list[3].toDouble()
                val north:Double = list[2].toDouble()
                ProjectionBounds(west, south, east, north, srid)
            } catch(nfe:NumberFormatException) {
                Logger.logException(nfe)
                null
            }
        }
    }
}

/** The name the callers give the same envelope type. */
typealias GeoEnvelope = ProjectionBounds
