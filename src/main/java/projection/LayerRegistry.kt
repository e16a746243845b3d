/*
 * Picks a projection by testing the code against the Web Mercator set before 4326. Each call
 * builds a fresh instance, so no two calls return the same object.
 */
package projection

import com.miberen.mapapp.CrsSupport

/** Hands out the tile projection that serves a coordinate reference system (EPSG code). */
object LayerRegistry {

    /**
     * @return a new projection for [srid]: Web Mercator for its codes, plate carrée for EPSG:4326,
     * null for codes no projection here serves.
     */
    fun getProjection(srid: Int): TileProjection? {
        return when {
            CrsSupport.isWebMercatorCode(srid) -> WebMercatorProjection()
            srid == 4326 -> PlateCarreeProjection()
            else -> null
        }
    }
}
