/*
 * Contract for turning coordinate pairs, platform Location objects, bounding boxes and geo
 * positions into text, with the parts joined by a caller-given separator. The WithType variants
 * also take a Context, and getFormatName gives the format's display name. FormatterDefaults holds
 * static helpers that each reject a non-null superCall. Each then checks one mask bit to see
 * whether the separator was omitted, replaces it with a single space if so, and forwards to the
 * matching interface method. The bit tested follows where the separator sits among the arguments,
 * so it differs between helpers, and all other bits are ignored.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;

import geo2.BoundingBox;
import geo2.GeoPosition;

/**
 * Interface and helper methods to format locations to some format.
 */
public interface LocationFormatter {

    String getFormatName(Context ctx);

    String formatLatLonWithType(Context ctx, double lat, double lon, String separator);

    String formatLocationWithType(Context ctx, Location loc, String separator);

    String formatObjectWithType(Context ctx, GeoPosition pt, String separator);

    String formatLatLon(double lat, double lon, String separator);

    String formatLocation(Location loc, String separator);

    String formatPoint(BoundingBox bbox, String separator);

    String formatObject(GeoPosition pt, String separator);

    public abstract static class FormatterDefaults {
        /**
         * Bit 4 flags the separator here, as the third value after lat and lon. For example, mask
         * 4 forwards formatLatLon(lat, lon, " "), while mask 0 forwards the caller's separator,
         * even if it is null.
         */
        public static String formatLatLon(LocationFormatter formatter, double lat, double lon, String separator, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            String sep;
            if ((mask & 4) != 0) sep = " ";
            else sep = separator;

            return formatter.formatLatLon(lat, lon, sep);
        }

        /**
         * The separator follows only the location, so bit 2 flags it. Mask 2 forwards a single
         * space.
         */
        public static String formatLocation(LocationFormatter formatter, Location location, String separator, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            String sep;
            if ((mask & 2) != 0) sep = " ";
            else sep = separator;

            return formatter.formatLocation(location, sep);
        }

        /**
         * Same bit-2 rule as formatLocation, applied to a bounding box.
         */
        public static String formatPoint(LocationFormatter formatter, BoundingBox bbox, String separator, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            String sep;
            if ((mask & 2) != 0) sep = " ";
            else sep = separator;

            return formatter.formatPoint(bbox, sep);
        }

        /**
         * Same bit-2 rule as formatLocation, applied to a geo position.
         */
        public static String formatObject(LocationFormatter formatter, GeoPosition geoPoint, String separator, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            String sep;
            if ((mask & 2) != 0) sep = " ";
            else sep = separator;

            return formatter.formatObject(geoPoint, sep);
        }

        /**
         * With ctx, lat and lon in front, the separator is flagged by bit 8. For example, mask 8
         * forwards " ", while mask 4 leaves the separator untouched because bit 4 belongs to lon.
         */
        public static String formatLatLonWithType(LocationFormatter formatter, Context ctx, double lat, double lon, String separator, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            String sep;
            if ((mask & 8) != 0) sep = " ";
            else sep = separator;

            return formatter.formatLatLonWithType(ctx, lat, lon, sep);
        }

        /**
         * Bit 4 flags the separator, because ctx and loc take bits 1 and 2.
         */
        public static String formatLocationWithType(LocationFormatter formatter, Context ctx, Location loc, String separator, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            String sep;
            if ((mask & 4) != 0) sep = " ";
            else sep = separator;

            return formatter.formatLocationWithType(ctx, loc, sep);
        }

        /**
         * Bit 4 flags the separator, because ctx and point take bits 1 and 2.
         */
        public static String formatObjectWithType(LocationFormatter formatter, Context ctx, GeoPosition point, String separator, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            String sep;
            if ((mask & 4) != 0) sep = " ";
            else sep = separator;

            return formatter.formatObjectWithType(ctx, point, sep);
        }
    }
}
