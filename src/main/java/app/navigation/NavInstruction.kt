/*
 * Holds one turn instruction (a turn type, an optional name, an index and a distance) and carries
 * it across Android parcels. The parcel constructor reads the fields in the order writeToParcel
 * writes them: the turn type's ordinal as an int, then name, index and distance. CREATOR rebuilds
 * instances from that layout.
 */
package app.navigation

import android.os.Parcel
import android.os.Parcelable
import geo2.RouteInstruction

class NavInstruction : Parcelable {

    private var sign: RouteInstruction.TurnType

    fun getSign() = sign


    constructor(sign: RouteInstruction.TurnType) {
        this.sign = sign
    }

    /**
     * The stored ordinal indexes TurnType.values(), so reordering that enum changes how a written
     * parcel decodes; the reads below must keep writeToParcel's order.
     */
    constructor(parcel: Parcel) : this(RouteInstruction.TurnType.values()[parcel.readInt()]) {
        setName(parcel.readString())
        setIndex(parcel.readInt())
        setDistance(parcel.readDouble())
    }

    private var name: String? = null
    private var index: Int = 0

    fun getIndex() = index
    fun getName() = name
    fun setIndex(index: Int) {
        this.index = index
    }

    fun setName(name: String?) {
        this.name = name
    }

    override fun describeContents(): Int {
        return 0

    }

    private var distance: Double = 0.0


    fun getDistance() = distance
    fun setDistance(distance: Double) {
        this.distance = distance
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(getSign().ordinal)
        dest.writeString(getName())
        dest.writeInt(getIndex())
        dest.writeDouble(getDistance())
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NavInstruction> = object : Parcelable.Creator<NavInstruction> {
            override fun createFromParcel(parcel: Parcel): NavInstruction {
                return NavInstruction(parcel)
            }

            override fun newArray(size: Int): Array<NavInstruction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
