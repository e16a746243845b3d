/*
 * Parcelable snapshot of a map view's center, zoom level and heading; fromMapView captures one,
 * and the Parcel constructor restores it.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable
import geo2.GeoPoint

class MapState(val mapCenter: GeoPoint, val zoomLevel: Int, private val heading: Float) : Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them, so changing one order without the
     * other corrupts restored state; the !! throws if the center reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(GeoPoint::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readFloat()
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(mapCenter, flags)
        parcel.writeInt(zoomLevel)
        parcel.writeFloat(heading)
    }

    companion object CREATOR : Parcelable.Creator<MapState> {
        override fun createFromParcel(parcel: Parcel) = MapState(parcel)
        override fun newArray(size: Int) = arrayOfNulls<MapState>(size)

        fun fromMapView(mapView: MapView): MapState {
            val center = mapView.getMapCenter()
            return MapState(center, mapView.getZoomLevel(), mapView.heading)
        }
    }
}
