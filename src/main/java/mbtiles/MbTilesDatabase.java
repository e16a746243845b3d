/*
 * Reads an MBTiles file's metadata table into a map once, at construction, and answers the getters
 * from that map, so later changes to the file are not seen. It decodes the header of one stored
 * tile to learn the tile width, which is 256 by default. The zoom and bounds getters parse their
 * text values and fall back when parsing fails.
 */
package mbtiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import geo2.BoundingBox;

/**
 * The metadata of an MBTiles file (its "metadata" table, plus the tile size read from a stored tile).
 */
public class MbTilesDatabase {

    private final Map<String, String> metadata = new HashMap<>();
    private int tileSize = 256;
    private String path;

    /**
     * The finally block closes the handle even when read throws, for example on a file that lacks
     * a metadata or tiles table.
     */
    public MbTilesDatabase(File file) {
        path = file.getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            read(db);
        } finally {
            db.close();
        }
    }

    /**
     * The caller keeps ownership of db, and this constructor leaves it open.
     */
    public MbTilesDatabase(SQLiteDatabase db) {
        path = db.getPath();
        read(db);
    }

    private void read(SQLiteDatabase db) {
        // For a repeated name, the row read last wins, and the query sets no order.
        try (Cursor c = db.rawQuery("select name, value from metadata", null)) {
            while (c.moveToNext()) {
                metadata.put(c.getString(0), c.getString(1));
            }
        }
        try (Cursor c = db.rawQuery("select tile_data from tiles limit 1", null)) {
            if (c.moveToFirst()) {
                byte[] data = c.getBlob(0);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the header is decoded, so no pixels are allocated. With no tiles or an
                // undecodable blob, outWidth is not positive and the 256 default stays.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (opts.outWidth > 0) {
                    tileSize = opts.outWidth;
                }
            }
        }
    }

    public String getName() {
        return metadata.get("name");
    }

    public String getType() {
        return metadata.get("type");
    }

    public String getDescription() {
        return metadata.get("description");
    }

    public String getVersion() {
        return metadata.get("version");
    }

    public String getFormat() {
        return metadata.get("format");
    }

    public int getMinZoom() {
        return intValue("minzoom", 0);
    }

    public int getMaxZoom() {
        return intValue("maxzoom", 22);
    }

    public int getTileSize() {
        return tileSize;
    }

    /** The "bounds" value as written in the file (left,bottom,right,top). */
    public String getBoundsText() {
        return metadata.get("bounds");
    }

    /** The bounds of the file, or null if it gives none. */
    public BoundingBox getBbox() {
        String s = getBoundsText();
        if (s == null) return null;
        // The text order is west,south,east,north, so "-10.5,40,5,52" becomes BoundingBox(52, 5,
        // 40, -10.5). Any part count other than four, or a part that is not a number, gives null.
        String[] p = s.split(",");
        if (p.length != 4) return null;
        try {
            double west = Double.parseDouble(p[0].trim());
            double south = Double.parseDouble(p[1].trim());
            double east = Double.parseDouble(p[2].trim());
            double north = Double.parseDouble(p[3].trim());
            return new BoundingBox(north, east, south, west);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The bounds of the file, or null if it gives none. */
    public BoundingBox getBounds() {
        return getBbox();
    }

    /** The bounds used when the file gives none: the whole world. */
    public BoundingBox getDefaultBbox() {
        return new BoundingBox(BoundingBox.Companion.getWorld());
    }

    /** The bounds used when the file gives none: the whole world. */
    public BoundingBox getWorldBounds() {
        return getDefaultBbox();
    }

    /** The number identifying this source: the hash of its file path. */
    public int getSourceId() {
        // Paths with equal hashCode share an id, and two spellings of one file get different ids.
        return path.hashCode();
    }

    /** The drawable shown for an MBTiles source. */
    public int getDefaultIcon() {
        return com.miberen.mapapp.R.drawable.ic_layer;
    }

    private int intValue(String key, int fallback) {
        String v = metadata.get(key);
        if (v == null) return fallback;
        try {
            // Values are trimmed, so " 3 " gives 3, while "3.5" or a missing key gives the
            // fallback.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
