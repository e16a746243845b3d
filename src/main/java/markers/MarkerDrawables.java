/*
 * Aliases five tile drawable resource ids under camelCase names for the markers package.
 */
package markers;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class MarkerDrawables {
    /**
     * Each camelCase field maps to the snake_case R name of its drawable file, so tileNorthEast
     * maps to tile_north_east.
     */
    public static final int tileNorthEast = R.drawable.tile_north_east;
    public static final int tileNorthWest = R.drawable.tile_north_west;
    public static final int tileSouthEast = R.drawable.tile_south_east;
    public static final int tileSouthWest = R.drawable.tile_south_west;
    public static final int worldTile = R.drawable.world_tile;
}
