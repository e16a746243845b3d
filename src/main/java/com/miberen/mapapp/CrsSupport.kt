package com.miberen.mapapp

import android.content.Context
import app.geo.Logger.logError
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * This class enables the multi-crs functions offered to the user.
 *
 * CRS CODES:
 *
 * the crs codes used by this class are EPSG codes, mapped to proj4 definitions by [getProj4String].
 */
open class CrsSupport protected constructor() {

    /**
     * Keys are EPSG codes for WGS84→CRS transforms and negated codes for CRS→WGS84 ones, so both
     * directions of one code can be cached side by side (25832 and -25832).
     */
    private val transformCache = HashMap<Int, CoordinateTransform>()

    /**
     * Scratch coordinates shared by every transformCoords call on this instance, so each result is
     * copied into `reuse` before returning.
     */
    private val srcCoord = ProjCoordinate()
    private val dstCoord = ProjCoordinate()

    /**
     * Create a new transform.
     *
     * @param code The key under which the transform gets cached.
     * @param crsDef The default proj4 def of the CRS.
     * @param cache If true the transform gets cached.
     * @param reverse If `true` a transform from dst to src is configured.
     * @return The CoordinateTransform or `null` if creation fails.
     */
    private fun createTransform(code: Int, crsDef: String, cache: Boolean, reverse: Boolean): CoordinateTransform? {
        try {
            // One side is always WGS84 lon/lat; `reverse` only swaps which side is the source.
            val src = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84")
            val dest = parseCrs(crsDef)

            val result: CoordinateTransform
            if (reverse) {
                result = transformFactory.createTransform(dest, src)
            } else {
                result = transformFactory.createTransform(src, dest)
            }

            // The caller picks the key. getTransform passes the negated code for inverse
            // transforms.
            if (cache) {
                transformCache[code] = result
            }
            return result
        } catch (e: Exception) {
            logError(e)
        }

        return null
    }

    /**
     * Create a [CoordinateReferenceSystem] from the given string.
     * Strings containing '+' or '=' are parsed as proj4 parameters, all others are looked up by name.
     */
    private fun parseCrs(crs: String): CoordinateReferenceSystem {
        // A proj4 parameter string always contains '+' or '='. Plain names such as "EPSG:4326"
        // contain neither.
        return if (crs.contains("+") || crs.contains("=")) {
            crsFactory.createFromParameters("Anon", crs)
        } else {
            crsFactory.createFromName(crs)
        }
    }

    private fun getTransform(code: Int, inverse: Boolean): CoordinateTransform? {
        // For example, code 25832 with inverse is stored under -25832.
        val key = if (inverse) -code else code

        if (transformCache.containsKey(key)) {
            return transformCache[key]
        }

        val def = getProj4String(code)

        // Codes without a proj4 definition yield `null` and cache nothing, so they are looked up
        // again on every call.
        return def?.let { return createTransform(key, it, true, inverse) }
    }

    /**
     * Returns the string describing the given datum.
     * Returns `null` if the datum is not known.
     */
    private fun datumNameForCode(datumCode: Int): String? {
        return when (datumCode) {
            84 -> "WGS84"
            83 -> "NAD83"
            27 -> "NAD27"
            else -> null
        }
    }

    /**
     * Extract units from proj4 def.
     */
    private fun getUnits(proj4Def: String?): String? = extractParam(proj4Def, "+units=")

    /**
     * Try to extract a project parameter from the given proj4 String.
     *
     * This function should be only used with simple params.
     *
     * @param proj4Def The proj4 def. to parse.
     * @param param The parameter of interest.
     * @return The parameter value or `null` if not found.
     */
    private fun extractParam(proj4Def: String?, param: String?): String? {
        if (proj4Def == null || param == null) {
            return null
        }

        val pos = proj4Def.indexOf(param)
        if (pos == -1) return null
        // The value ends at the next space or at the end of the string. For example, "+units=" in
        // "+zone=32 +units=m +no_defs" gives "m". A quoted value containing spaces would be cut
        // short.
        val nextSpace = proj4Def.indexOf(' ', pos + param.length)
        return if (nextSpace != -1) {
            proj4Def.substring(pos + param.length, nextSpace)
        } else {
            proj4Def.substring(pos + param.length)
        }
    }

    /**
     * Checks if we have to use a native trafo for the given EPSG code.
     */
    private fun needsNativeTransform(code: Int): Boolean {
        // These codes never reach proj4j. They go through nativeTransform, which the base class
        // does not support.
        return code == 4267 || code == 27700
    }

    fun datumCode(epsg: Int): Int {
        // Returns 0 both for an unknown code and for a definition with no recognised datum.
        val proj4String = getProj4String(epsg) ?: return 0
        return datumCodeFromProj4(proj4String)
    }

    fun datumCodeFromProj4(proj4String: String): Int {
        val start = proj4String.indexOf("+datum=")
        if (start == -1) return 0
        // For example, "+datum=NAD83 +units=m" gives "NAD83" and then 83. Definitions that give
        // only +ellps or +towgs84 (such as 4283) give 0.
        val nextSpace = proj4String.indexOf(' ', start + 1)
        val datumStr = proj4String.substring(start + "+datum=".length, if (nextSpace == -1) proj4String.length else nextSpace).trim()
        return when {
            "wgs84".equals(datumStr, ignoreCase = true) -> 84
            "nad27".equals(datumStr, ignoreCase = true) -> 27
            "nad83".equals(datumStr, ignoreCase = true) -> 83
            else -> 0
        }
    }

    fun getDatumName(epsg: Int): String? {
        // The value is first tried as a datum code itself (84, 83, 27), and only then resolved
        // through its proj4 definition.
        return datumNameForCode(epsg) ?: datumNameForCode(datumCode(epsg))
    }

    fun epsgToString(epsg: Int): String? {
        // Code 100000 has no text form here and yields `null` instead of its digits.
        return if (epsg == 100000) null else epsg.toString()
    }

    fun getDisplayName(ctx: Context, epsg: Int): String {
        // Some codes return a fixed label directly and skip resource lookup. Codes not listed,
        // including 4647, fall back to l_crs_other.
        val resId = when (epsg) {
            4326 -> R.string.l_crs_4326
            4267 -> return "EPSG:4267"
            4269 -> return "EPSG:4269"
            4283 -> return "EPSG:4283"
            100000 -> R.string.l_crs_100000
            2263 -> R.string.l_crs_2263
            32118 -> R.string.l_crs_32118
            3347 -> R.string.l_crs_3347
            3348 -> R.string.l_crs_3348
            3978 -> R.string.l_crs_3978
            25830 -> R.string.l_crs_25830
            25831 -> R.string.l_crs_25831
            25832 -> R.string.l_crs_25832
            25833 -> R.string.l_crs_25833
            3006 -> R.string.l_crs_3006
            2180 -> R.string.l_crs_2180
            2193 -> R.string.l_crs_2193
            3857 -> return "3857"
            3395 -> R.string.l_crs_3395
            27700 -> return "OS National Grid Reference"
            28992 -> return "Amersfoort / RD New"
            else -> R.string.l_crs_other
        }

        return ctx.getString(resId)
    }

    /**
     * Returns the proj4 definition for the given EPSG code or `null` if the code is not known.
     */
    fun getProj4String(epsgCodeDst: Int): String? {
        return when (epsgCodeDst) {
            4326 -> "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"
            4267 -> "+proj=longlat +datum=NAD27 +no_defs"
            4269 -> "+proj=longlat +datum=NAD83 +no_defs"
            4283 -> "+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs"
            2263 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000.0000000001 +y_0=0 +ellps=GRS80 +datum=NAD83 +to_meter=0.3048006096012192 +no_defs"
            32118 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            100000 -> "+proj=lcc +lat_1=20 +lat_2=60 +lat_0=40 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            3347 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            3348 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +units=m +no_defs"
            3978 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=49 +lon_0=-95 +x_0=0 +y_0=0 +datum=NAD83 +units=m +no_defs"
            4647 -> "+proj=tmerc +lat_0=0 +lon_0=9 +k=0.9996 +x_0=32500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25830 -> "+proj=utm +zone=30 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25831 -> "+proj=utm +zone=31 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25832 -> "+proj=utm +zone=32 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            // 3006 deliberately shares the UTM zone 33 definition with 25833.
            25833, 3006 -> "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2180 -> "+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000 +y_0=-5300000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2193 -> "+proj=tmerc +lat_0=0 +lon_0=173 +k=0.9996 +x_0=1600000 +y_0=10000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            3857 -> "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs"
            3395 -> "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs"
            27700 -> "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +datum=OSGB36 +units=m +no_defs"
            28992 -> "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.9999079 +x_0=155000 +y_0=463000 +ellps=bessel +towgs84=565.417,50.3319,465.552,-0.398957,0.343988,-1.8774,4.0725 +units=m +no_defs"
            else -> null
        }
    }

    /** Another code of the table with the same definition as [code], or 0 where there is none. */
    fun alternateCode(code: Int): Int {
        val def = getProj4String(code) ?: return 0
        return TABLE_CODES.firstOrNull { it != code && getProj4String(it) == def } ?: 0
    }

    fun alternateName(code: Int): String = "EPSG:${epsgToString(code)}"

    fun getProjName(proj4Def: String?) = extractParam(proj4Def, "+proj=")

    fun getUnitsForCode(epsg: Int): String? {
        return getUnits(getProj4String(epsg))
    }

    fun prepareTransform(code: Int) {
        getTransform(code, false)
    }

    fun isGeographic(epsg: Int): Boolean {
        // Unknown codes throw here. Every definition above carries "+proj=", so the `!!` holds for
        // known codes.
        val def = getProj4String(epsg) ?: throw IllegalArgumentException("illegal pType!")
        val proj = getProjName(def.trim())!!
        return "longlat".equals(proj, true) || "latlon".equals(proj, true)
    }

    /**
     * Transforms the given x and y coords from WGS84 into the given EPSG code OR, if `inverse` is `true`, from the
     * given EPSG code into WGS84.
     * The result is written into `reuse` (x at index 0, y at index 1).
     *
     * NOTE: the method expects coordinates in the order x/y.
     *
     * @param epsg The EPSG code.
     * @param x The x value (easting or longitude).
     * @param y The y value (northing or latitude).
     * @param reuse Buffer that receives the result.
     * @param inverse If `true` the transform will be from the given EPSG code to WGS84.
     * @param cache `true` if the transformation object needs to be cached.
     */
    fun transformCoords(epsg: Int, x: Double, y: Double, reuse: DoubleArray, inverse: Boolean = false, cache: Boolean = false) {

        // The native path ignores `cache`. Source and destination definitions are swapped when
        // `inverse` is set.
        if (needsNativeTransform(epsg)) {
            nativeTransform(if (inverse) getProj4String(epsg) else getProj4String(4326), if (inverse) getProj4String(4326) else getProj4String(epsg), x, y, reuse)
            return
        }

        // Without `cache`, a new transform is built on every call, and an unknown code throws
        // IllegalStateException. With `cache`, an unknown code or a failed creation gives `null`,
        // and the `!!` below throws.
        val trafo = if (cache) getTransform(epsg, inverse) else createTransform(epsg, getProj4String(epsg) ?: throw IllegalStateException("No proj4 definition found for $epsg"), false, inverse)

        srcCoord.x = x
        srcCoord.y = y

        trafo!!.transform(srcCoord, dstCoord)
        // `reuse` needs at least two elements. Only indexes 0 and 1 are written.
        reuse[0] = dstCoord.x
        reuse[1] = dstCoord.y
    }

    /**
     * Native transform call. The default method throws an [IllegalStateException], means calling the
     * method is not supported. Override in subclasses with native support and provide a concrete implementation.
     */
    protected open fun nativeTransform(proj4SrcStr: String?, proj4DestStr: String?, x: Double, y: Double, reuse: DoubleArray) {
        // Subclasses overriding this must write x into reuse[0] and y into reuse[1], like the
        // proj4j path.
        throw IllegalStateException("native lib proj calls not available!")
    }

    /**
     * Whether coordinates can be transformed into [epsg] here: a proj4 definition exists and no native
     * transform is needed.
     */
    fun isSupported(epsg: Int): Boolean = getProj4String(epsg) != null && !needsNativeTransform(epsg)

    /** The area a UTM system covers, read from the zone of its proj4 definition ("UTM zone 32"); null for others. */
    fun getAreaName(epsg: Int): String? = extractParam(getProj4String(epsg), "+zone=")?.let { "UTM zone $it" }

    companion object {

        /**
         * getInstance always returns the base class, so transforming 4267 or 27700 through it
         * throws.
         */
        private val lazyInstance = lazy { CrsSupport() }

        fun getInstance() = lazyInstance.value

        /** The codes [getProj4String] holds a definition for. */
        val TABLE_CODES = listOf(4326, 4267, 4269, 4283, 2263, 32118, 100000, 3347, 3348, 3978, 4647, 25830, 25831, 25832,
                25833, 3006, 2180, 2193, 3857, 3395, 27700, 28992)

        /**
         * The factories live in the companion and are shared by all instances, including
         * subclasses.
         */
        private val transformFactory = CoordinateTransformFactory()
        private val crsFactory = CRSFactory()

        /**
         * Several aliases for spherical Mercator are recognised here, but only 3857 has a proj4
         * definition in getProj4String.
         */
        fun isWebMercatorCode(code: Int): Boolean {
            return when (code) {
                3785, 3857, 41001, 54004, 102113, 900913 -> true
                else -> false
            }
        }
    }
}
