/*
 * Holds one navigation update that NavigationEngine fills and that travels as a Parcelable. The
 * origin is set at construction and the other fields through setters. The instruction has a
 * pending flag: setInstruction raises it, and takeInstruction clears it while leaving the
 * instruction in place. The parcel constructor and writeToParcel must keep the same field order.
 */
package app.navigation

import android.os.Parcel
import android.os.Parcelable
import app.geo.readBooleanCompat
import app.geo.writeBooleanCompat
import geo2.GeoPoint
import geo2.RouteInstruction

class NavigationState : Parcelable {

    internal constructor(origin: GeoPoint?) {
        this.origin = origin
    }

    /**
     * Reads in writeToParcel's order: origin, status ordinal, two flags, two distances, the
     * pending flag, the instruction, then the destination.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<GeoPoint>(GeoPoint::class.java.classLoader)) {
        // Status is stored as its ordinal, so the NavigationStatus order must match between write
        // and read.
        status = NavigationStatus.values()[parcel.readInt()]
        onRoute = parcel.readBooleanCompat()
        finished = parcel.readBooleanCompat()
        distanceAlongRoute = parcel.readDouble()
        remainingDistance = parcel.readDouble()
        // setInstruction marks the instruction pending again, so the flag read here is
        // applied after it.
        val pending = parcel.readBooleanCompat()
        setInstruction(parcel.readParcelable(RouteInstruction::class.java.classLoader))
        instructionPending = pending
        destination = parcel.readParcelable(GeoPoint::class.java.classLoader)

    }

    private var routeName: String? = null

    fun getRouteName():String? =routeName

     fun getDistanceAlongRoute(): Double=distanceAlongRoute

    fun getRemainingDistance(): Double=remainingDistance


    fun isOnRoute(): Boolean=onRoute

    private var instruction: NavInstruction? =null
    private var instructionPending = false


    /**
     * Only the pending flag is cleared; the instruction stays, so later calls return it again.
     */
    fun takeInstruction(): NavInstruction?{
        val result=instruction
        instructionPending=false
        return result

    }

    private var status: NavigationStatus = NavigationStatus.NotStarted

    fun getStatus(): NavigationStatus = status

    private var finished=false

    fun isFinished()=finished

    private var onRoute = false

    private var summary: String?=null

    fun getSummary(): String?=summary

    private var origin:GeoPoint?

    fun getOrigin(): GeoPoint? =origin




    private var distanceAlongRoute: Double = 0.0

    private var remainingDistance: Double = 0.0


    fun setRemainingDistance(remainingDistance: Double) {
        this.remainingDistance=remainingDistance
    }

    fun setInstruction(instruction: NavInstruction?) {

        instructionPending=true
        this.instruction=instruction
    }

    fun setStatus(status: NavigationStatus) {
this.status=status

    }

    fun setFinished(finished: Boolean) {
        this.finished=finished
    }

    private var destination: GeoPoint? =null
    fun setDestination(destination: GeoPoint?) {
        this.destination=destination

    }

    override fun describeContents(): Int {

        return 0

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(origin, flags)
        dest.writeInt(status.ordinal)
        dest.writeBooleanCompat(onRoute)
        dest.writeBooleanCompat(finished)
        dest.writeDouble(distanceAlongRoute)
        dest.writeDouble(remainingDistance)
        dest.writeBooleanCompat(instructionPending)
        // The pending flag was written before takeInstruction clears it, so the parcel keeps the
        // flag while this object loses it.
        val instruction = takeInstruction()
        dest.writeParcelable(instruction, flags)
        dest.writeParcelable(destination, flags)

    }

    /**
     * Naming the companion CREATOR exposes it as the static field that Android looks up to rebuild
     * a Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<NavigationState> {
        override fun createFromParcel(parcel: Parcel): NavigationState {
            return NavigationState(parcel)
        }

        override fun newArray(size: Int): Array<NavigationState?> {
            return arrayOfNulls(size)
        }
    }
}
