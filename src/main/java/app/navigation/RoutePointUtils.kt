/*
 * Builds a GeoPoint from a RoutePoint's latitude and longitude; Java calls it through
 * RoutePointUtils.
 */
@file:JvmName("RoutePointUtils")

package app.navigation

import geo2.GeoPoint

fun RoutePoint.toGeoPoint() = GeoPoint(latitude, longitude)
