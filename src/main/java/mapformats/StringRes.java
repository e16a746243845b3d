/*
 * Aliases eight string resource ids, one per map format, for the mapformats package.
 */
package mapformats;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    /**
     * The snake_case field names repeat the R names exactly, so a renamed string resource must be
     * renamed here too or the build fails.
     */
    public static final int map_format_garmin = R.string.map_format_garmin;
    public static final int map_format_gdal_generic = R.string.map_format_gdal_generic;
    public static final int map_format_geopdf = R.string.map_format_geopdf;
    public static final int map_format_gtiff = R.string.map_format_gtiff;
    public static final int map_format_kmz = R.string.map_format_kmz;
    public static final int map_format_mapsforge = R.string.map_format_mapsforge;
    public static final int map_format_mbtiles = R.string.map_format_mbtiles;
    public static final int map_format_ozi = R.string.map_format_ozi;
}
