/*
 * Holds one TileMath and one Geodesic.VincentyGeodesic, both created with each holder.
 */
package app.geo;

import com.miberen.mapapp.TileMath;

public final class ResourceHolder {
    private final TileMath tileMath = new TileMath();
    private final Geodesic.VincentyGeodesic geodesic = new Geodesic.VincentyGeodesic();
}
