package com.miberen.mapapp

/**
 * EPSG codes of the reference systems the coordinate formatters treat specially.
 */
object SRSHelper {
    /** WGS84 latitude/longitude. */
    const val EPSG_WGS84 = 4326

    /** New Zealand Transverse Mercator 2000 (NZTM2000). */
    const val EPSG_NZ_TM_2000 = 2193
}
