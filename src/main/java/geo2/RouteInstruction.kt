/*
 * Holds one routing maneuver (turn kind, bearing, roundabout exit, time, length, start and end
 * indexes, text) and moves it across Android Parcels. The secondary constructor reads fields in
 * exactly the order writeToParcel writes them, and CREATOR hands parcels to that constructor.
 * TurnType turns a maneuver kind into a localized string through the given Context.
 */
package geo2

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.geo.readBooleanCompat
import app.geo.writeBooleanCompat
import res.StringRes

class RouteInstruction : Parcelable {
    private var usesRoundabout = false
    var turn = TurnType.Undefined
    var bearing = 0.0
    var roundaboutExit = 0
    var time = 0L
    var length = 0.0
    /**
     * index and endIndex start at -1 until assigned, and they are parceled as plain ints.
     */
    var index = -1
    private var id = 0L
    var endIndex = -1

    var text: String? = null

    fun setId(id: Long) {
        this.id = id
    }

    /**
     * Parcels store a constant by its ordinal, not by code, so reordering or inserting constants
     * changes what a written int decodes to.
     */
    enum class TurnType(private val code: Int) {
        Undefined(0),
        Continue(1),
        TurnSlightLeft(2),
        TurnLeft(3),
        TurnSharpLeft(4),
        KeepLeft(5),
        TurnSlightRight(6),
        TurnRight(7),
        TurnSharpRight(8),
        KeepRight(9),
        ViaReached(10),
        UseRoundabout(11),
        UseRoundaboutLeft(12),
        UTurn(13),
        UTurnRight(14),
        Finish(15),
        Depart(16),
        HeadNorth(17),
        HeadEast(18),
        HeadSouth(19),
        HeadWest(20),
        OffRoute(21);

        /**
         * Returns null for every kind without an entry below, such as Undefined, UTurn, Depart and
         * the Head kinds; the rest resolve through ctx.getString.
         */
        fun getLocalizedName(ctx: Context): String? {
            val res: Int = when (this) {
                TurnSharpLeft -> StringRes.turnSharpLeft
                TurnLeft -> StringRes.turnLeft
                TurnSlightLeft -> StringRes.turnSlightLeft
                Continue -> StringRes.continueOn
                TurnSlightRight -> StringRes.turnSlightRight
                TurnRight -> StringRes.turnRight
                TurnSharpRight -> StringRes.turnSharpRight
                Finish -> StringRes.finish
                ViaReached -> StringRes.viaReached
                UseRoundabout -> StringRes.useRoundabout
                KeepLeft -> StringRes.keepLeft
                KeepRight -> StringRes.keepRight
                else -> return null
            }

            return ctx.getString(res)
        }

        companion object
    }

    constructor() : super() {}

    /**
     * Reads must follow writeToParcel field for field; swapping two reads of the same type would
     * silently mix values.
     */
    constructor(p: Parcel) : this() {
        id = p.readLong()
        text = p.readString()
        length = p.readDouble()
        time = p.readLong()
        index = p.readInt()
        endIndex = p.readInt()
        // The int is an ordinal index into values(), so 7 yields TurnRight; a value outside 0..21
        // throws ArrayIndexOutOfBoundsException.
        turn = TurnType.values()[p.readInt()]
        roundaboutExit = p.readInt()
        bearing = p.readDouble()
        usesRoundabout = p.readBooleanCompat()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(text)
        dest.writeDouble(length)
        dest.writeLong(time)
        dest.writeInt(index)
        dest.writeInt(endIndex)
        dest.writeInt(turn.ordinal)
        dest.writeInt(roundaboutExit)
        dest.writeDouble(bearing)
        dest.writeBooleanCompat(usesRoundabout)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<RouteInstruction> = object : Parcelable.Creator<RouteInstruction> {
            override fun createFromParcel(p: Parcel): RouteInstruction {
                return RouteInstruction(p)
            }

            override fun newArray(size: Int): Array<RouteInstruction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
