/*
 * Computes distances between coordinate pairs, and destination points from a start, a bearing and
 * a distance, behind one abstract base with three subclasses: an iterative ellipsoidal (Vincenty)
 * solution, a spherical great-circle model, and one that measures distance through Android's
 * Location. The GeoPoint2 overloads unpack latitude and longitude and call the abstract methods.
 * Destination results are written into a GeoPoint supplied by the caller, which is then returned,
 * so one object can be reused. The ellipsoidal direct solution reads WGS84 parameters from
 * Ellipsoid, while its inverse solution uses hard-coded WGS84 constants.
 */
package app.geo

import android.location.Location
import geo2.GeoPoint
import geo2.GeoPoint2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

abstract class Geodesic {
    /**
     * Coordinates are in degrees; each implementation returns meters.
     */
    abstract fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double
    fun distance(start: GeoPoint2, end: GeoPoint2) =  distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)

    /**
     * The implemented subclasses write the result into reuse and return that same object instead
     * of allocating a new point.
     */
    abstract fun computeDestination(
        lat: Double,
        lon: Double,
        distance: Double,
        bearingDegrees: Double,
        reuse: GeoPoint
    ): GeoPoint

    fun destination(
        start: GeoPoint2,
        distance: Double,
        bearingDegrees: Double,
        reuse: GeoPoint,
    ) = computeDestination(start.latitude, start.longitude, distance, bearingDegrees, reuse)

    class VincentyGeodesic: Geodesic() {
        // Solves the direct problem on the auxiliary sphere. It starts from the reduced latitude
        // U1 and iterates the angular distance σ until it changes by less than 1e-13 radians, then
        // maps σ back to a latitude and longitude on the ellipsoid.
        private fun solveDirect(
            ellipsoid: Ellipsoid,
            lat1: Double, lon1: Double,
            azimuthDegrees: Double,
            s: Double,
            reuse: GeoPoint
        ) {
            val a = ellipsoid.semiMajorAxis
            val b = ellipsoid.semiMinorAxis
            val a2  = a * a
            val b2 = b * b
            val f = ellipsoid.flattening

            val φ1 = Math.toRadians(lat1)
            val α1 = Math.toRadians(azimuthDegrees)
            val cosα1 = cos(α1)
            val sinα1 = sin(α1)

            // Reduced latitude: tan U1 = (1 − f)·tan φ1. cosU1 comes from tanU1 as 1/√(1+tan²),
            // and σ1 is the angle on the sphere from the equator to the start along the azimuth.
            val tanU1 = (1 - f) * tan(φ1)
            val cosU1 = 1 / sqrt((1 + tanU1 * tanU1))
            val σ1 = atan2(tanU1, cosα1)
            // sinAlpha is the sine of the azimuth where the geodesic crosses the equator, and
            // cosA2 is the square of its cosine. The series below depends only on these values.
            val sinAlpha = cosU1 * sinα1
            val cosA2 = 1 - sinAlpha * sinAlpha

            // u² = cos²α·(a²−b²)/b². It feeds the series coefficients A and B, which scale and
            // correct the distance.
            val u2 = cosA2 * (a2 - b2) / b2
            val sinU1 = tanU1 * cosU1
            val A = 1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2)))
            val B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)))

            // The first guess treats the path as a sphere of radius b·A. Each pass then adds the
            // correction deltaσ to this same base value.
            var σ = s / (b * A)

            var σʹ: Double
            // The loop has no iteration limit. It ends only when two successive σ values differ by
            // less than 1e-13.
            do {
                val cos2σm = cos(2 * σ1 + σ)
                val cos2σm2 = cos2σm * cos2σm
                val sinσ = sin(σ)
                val cosσ = cos(σ)

                val deltaσ = B * sinσ * (cos2σm + B / 4 * (cosσ * (-1 + 2 * cos2σm2) - B / 6 * cos2σm * (-3 + 4 * sinσ * sinσ) * (-3 + 4 * cos2σm2)))
                σʹ = σ
                σ = (s / (b * A)) + deltaσ
            } while (abs(σ - σʹ) >= 1e-13)

            val cos2σm = cos(2 * σ1 + σ)
            val sinσ = sin(σ)
            val cosσ = cos(σ)
            val sinU1sinσ = sinU1 * sinσ
            val cosU1cosσ = cosU1 * cosσ
            val cosU1cosσcosα1 = cosU1cosσ * cosα1

            // x and y are the sine and the scaled cosine terms of the destination's latitude, and
            // atan2 combines them into the latitude in degrees.
            val x = sinU1 * cosσ + cosU1 * sinσ * cosα1
            val y = (1 - f) * sqrt(sinAlpha * sinAlpha + (sinU1sinσ - cosU1cosσcosα1).pow(2))
            val newLat = Math.toDegrees(atan2(x, y))

            // λ is the longitude difference on the auxiliary sphere. L corrects it to the
            // ellipsoid with the coefficient C and is added to the start longitude without
            // wrapping, so the result can pass ±180.
            val λ = atan2(sinσ * sinα1, cosU1cosσ - sinU1sinσ * cosα1)
            val C = f / 16 * cosA2 * (4 + f * (4 - 3 * cosA2))
            val L = λ - (1 - C) * f * sinAlpha * (σ + C * sinσ * (cos2σm + C * cosσ * (-1 + 2 * cos2σm * cos2σm)))
            val newLon = lon1 + Math.toDegrees(L)

            // Reverse Azimuth
            val α2 = atan2(sinAlpha, -sinU1sinσ + cosU1cosσcosα1)
            // The reverse azimuth is stored as a String in degrees. It comes straight from atan2,
            // so it lies in (−180, 180], unlike inverse, which maps bearings to [0, 360).
            reuse.putExtra("endBearing", Math.toDegrees(α2).toString())
            reuse.set(newLatitude = newLat, newLongitude = newLon)
        }

        // Delegates to inverse and keeps only the distance, so it throws IllegalStateException
        // when that iteration does not converge.
        override fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double) = inverse(lat1, lon1, lat2, lon2).distance

        override fun computeDestination(
            lat: Double,
            lon: Double,
            distance: Double,
            bearingDegrees: Double,
            reuse: GeoPoint
        ): GeoPoint {
            // The direct solution always uses the default WGS84 ellipsoid.
            solveDirect(
                Ellipsoid.getDefault(), lat, lon,
                bearingDegrees,
                distance,
                reuse)
            return reuse
        }

        // distance is in meters. Bearings from inverse are in degrees in [0, 360); the zero result
        // for coincident points has both bearings 0.
        class VincentyResult(
            var distance: Double,
            var initialBearing: Double,
            var finalBearing: Double,
        )

        fun inverse(start: GeoPoint2, end: GeoPoint2): VincentyResult {
            return inverse(start.latitude, start.longitude, end.latitude, end.longitude)
        }

        // Iterates λ, the longitude difference on the auxiliary sphere, starting from the geodetic
        // difference L. It stops when λ changes by at most 1e-12 or after 100 passes. It then
        // computes the distance s = b·A·(σ − Δσ) and the bearings at both ends from the final λ.
        fun inverse(
            lat1: Double, lon1: Double,
            lat2: Double, lon2: Double,
        ): VincentyResult {
            // Equals 1/298.257223563, the same value the default Ellipsoid derives.
            val f = 0.0033528106647474805 // WGS84 flattening

            // Convert coordinates to radians
            val λ1 = Math.toRadians(lon1)
            val λ2 = Math.toRadians(lon2)
            val φ1 = Math.toRadians(lat1)
            val φ2 = Math.toRadians(lat2)
            var L = λ2 - λ1 // difference in longitude

            val tanU1 = (1 - f) * tan(φ1)
            val cosU1 = 1 / sqrt(1 + tanU1 * tanU1)
            val sinU1 = tanU1 * cosU1
            val tanU2 = (1 - f) * tan(φ2)
            val cosU2 = 1 / sqrt(1 + tanU2 * tanU2)
            val sinU2 = tanU2 * cosU2
            val cosU1sinU2 = cosU1 * sinU2
            val cosU1cosU2 = cosU1 * cosU2

            val maxIterations = 100
            var λ = L
            // The counter is a Double that counts down from 100 and is later compared to 0.0
            // exactly.
            var iterations = maxIterations.toDouble()

            // variables initialized for use throughout routine
            var sinλ: Double
            var cosλ: Double
            var cosU2sinλ = 0.0
            var cosU1sinU2minusSinU1cosU2cosλ = 0.0
            var sinσ = 0.0
            var cosσ = 0.0
            var σ = 0.0
            var cosSqα = 0.0
            var cos2σm = 0.0
            var cosSq2σm = 0.0
            var λʹ: Double

            do {
                sinλ = sin(λ)
                cosλ = cos(λ)
                cosU2sinλ = cosU2 * sinλ
                cosU1sinU2minusSinU1cosU2cosλ = cosU1sinU2 - sinU1 * cosU2 * cosλ
                sinσ = sqrt((cosU2sinλ * cosU2sinλ) + (cosU1sinU2minusSinU1cosU2cosλ * cosU1sinU2minusSinU1cosU2cosλ))
                // Whenever sinσ is zero, for example for identical points, the method returns zero
                // distance and zero bearings without iterating further.
                if (sinσ == 0.0) return VincentyResult(0.0, 0.0, 0.0)  // co-incident points

                cosσ = sinU1 * sinU2 + cosU1cosU2 * cosλ
                σ = atan2(sinσ, cosσ)

                val sinAlpha = cosU1cosU2 * sinλ / sinσ
                cosSqα = 1 - sinAlpha * sinAlpha

                cos2σm = cosσ - 2 * sinU1 * sinU2 / cosSqα
                if (cos2σm.isNaN()) cos2σm = 0.0 // equatorial line: cosSqα=0

                val C = f / 16 * cosSqα * (4 + f * (4 - 3 * cosSqα))
                cosSq2σm = cos2σm * cos2σm
                λʹ = λ
                // The new λ is L plus a flattening correction that grows with sinAlpha. The loop
                // condition compares it with the previous value λʹ.
                λ = L + (1 - C) * f * sinAlpha * (σ + C * sinσ * (cos2σm + C * cosσ * (-1 + 2 * cosSq2σm)))
            } while (abs(λ - λʹ) > 1e-12 && (--iterations > 0))

            // The counter reaches 0.0 only when 100 passes each left λ changing by more than
            // 1e-12. Once the change is small, the short-circuit skips the decrement, so
            // convergence on the 100th pass leaves 1.0.
            if (iterations == 0.0) {
                throw IllegalStateException("Formula failed to converge")
            }

            // Uses the WGS84 semi-axes a = 6378137 and b = 6356752.314245 written out in full, the
            // same pair the direct solution reads from Ellipsoid.
            val uSq = cosSqα * (6378137.0 * 6378137.0 - 6356752.314245 * 6356752.314245) / (6356752.314245 * 6356752.314245)
            val A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
            val B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
            val Δσ = B * sinσ * (cos2σm + B / 4 * (cosσ * (-1 + 2 * cosSq2σm) - B / 6 * cos2σm * (-3 + 4 * sinσ * sinσ) * (-3 + 4 * cosSq2σm)))

            // s in m
            val s = 6356752.314245 * A * (σ - Δσ)

            // atan2 yields a value in (−π, π]. Adding 2π and taking the remainder mod 2π maps it
            // into [0, 2π); for example, −π/2 becomes 3π/2, which is 270°.
            val α1 = (atan2(cosU2 * sinλ,  cosU1sinU2minusSinU1cosU2cosλ) + (2 * Math.PI)) % (2 * Math.PI)
            // The final bearing is the direction of travel on arrival at the second point.
            val α2 = (atan2(cosU1 * sinλ, -sinU1 * cosU2 + cosU1sinU2 * cosλ) + (2 * Math.PI)) % (2 * Math.PI)
            val initialBearing = Math.toDegrees(α1)
            val finalBearing = Math.toDegrees(α2)

            return VincentyResult(s, initialBearing, finalBearing)
        }
    }

    /**
     * Models the Earth as a sphere of radius 6378140 m, which is used both for distance and for
     * destination.
     */
    class SphericalGeodesic : Geodesic() {
        public override fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val earthRadius = 6378140.toDouble() //meters
            // Haversine formula. Taking the absolute value of the differences does not change the
            // result, because only sin² of the half-angles is used. One degree of latitude at the
            // same longitude gives c = π/180, about 111,320 m.
            val dLon = Math.toRadians(abs(lon2 - lon1))
            val dLat = Math.toRadians(abs(lat2 - lat1))

            val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)

            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return earthRadius * c
        }

        override fun computeDestination(
            lat: Double,
            lon: Double,
            distance: Double,
            bearingDegrees: Double,
            reuse: GeoPoint
        ): GeoPoint {
            val lat1 = Math.toRadians(lat)
            val lon1 = Math.toRadians(lon)
            val bearing = Math.toRadians(bearingDegrees)
            val earthRadius = 6378140.toDouble() //meters
            // Converts meters to an angle in radians on the sphere. The great-circle formulas
            // below use it, and the resulting longitude is not wrapped.
            val angularDistance = distance / earthRadius
            val lat2Calc = sin(lat1) * cos(angularDistance) + cos(lat1) * sin(angularDistance) * cos(bearing)

            val lat2 = Math.asin(lat2Calc)
            val lon2 = lon1 + atan2(sin(bearing) * sin(angularDistance) * cos(lat1), cos(angularDistance) - sin(lat1) * sin(lat2))

            reuse.set(newLatitude = Math.toDegrees(lat2), newLongitude = Math.toDegrees(lon2))
            return reuse
        }
    }

    /**
     * Measures distance with android.location.Location.distanceTo.
     */
    class LocationGeodesic: Geodesic() {
        /**
         * These two Location objects are kept as fields, and each call overwrites their
         * coordinates before measuring.
         */
        private val start = Location("")
        private val end = Location("")

        override fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            start.latitude = lat1
            start.longitude = lon1
            end.latitude = lat2
            end.longitude = lon2
            // distanceTo returns a Float, so the Double result has only float precision.
            return start.distanceTo(end).toDouble()
        }

        override fun computeDestination(
            lat: Double,
            lon: Double,
            distance: Double,
            bearingDegrees: Double,
            reuse: GeoPoint
        ): GeoPoint {
            TODO("not implemented")
        }
    }

    /**
     * Holds the axes and flattening of an ellipsoid. create derives f = 1/inverseFlattening and b
     * = (1 − f)·a.
     */
    class Ellipsoid(
        val semiMajorAxis: Double,
        val semiMinorAxis: Double,
        val flattening: Double,
        val inverseFlattening: Double,
    ) {
        companion object {
            /**
             * Built once when the companion object is initialised, and returned by getDefault.
             */
            private val WGS84 = create(6378137.0, 298.257223563)

            fun create(semiMajorAxis: Double, inverseFlattening: Double): Ellipsoid {
                val flattening = 1.0 / inverseFlattening
                return Ellipsoid(
                    semiMajorAxis = semiMajorAxis,
                    semiMinorAxis = (1 - flattening) * semiMajorAxis,
                    flattening = flattening,
                    inverseFlattening = inverseFlattening,
                )
            }

            fun getDefault() = WGS84
        }
    }
}
