/*
 * Abstract base for map items. Subclasses must supply a bounding box, a format type and an id.
 * Every other display getter has a neutral default: -1 for integer values and null for objects.
 * Callers must test for these markers before using a value, and subclasses override only what they
 * actually provide.
 */
package com.miberen.mapapp;

import android.graphics.Point;

import geo2.BoundingBox;

/**
 * Gather some functions for all items.
 */
public abstract class BaseItem {

    /**
     * @return The location of the item.
     */
    public abstract BoundingBox getLocation();

    /**
     * @return An identifier for the type of the item.
     */
    public abstract MapFileFormat.FormatOption getType();

    /**
     * @return The drawable ID for this item, -1 by default.
     */
    public int getIconRes() {
        // -1 is the "no drawable" marker, since valid resource ids are positive.
        return -1;
    }

    /**
     * @return The color for this item, -1 by default.
     */
    public int getColor() {
        // As packed ARGB, -1 equals opaque white, so callers cannot tell "no color" from white by
        // value alone.
        return -1;
    }

    /**
     * @return The label for the item, null by default.
     */
    public String getLabel() {
        return null;
    }

    /**
     * @return The snippet for the item, null by default.
     */
    public String getSnippet() {
        return null;
    }

    /**
     * @return A point for the item, null by default.
     */
    public Point getPoint() {
        return null;
    }

    /**
     * @return The id of the item
     */
    public abstract int getId();

    /**
     * @return The render configuration of the item, null by default.
     */
    public String getRenderConfig() {
        return null;
    }

    /**
     * @return The subtitle of the item. Might be null.
     */
    public String getSubtitle() {
        return null;
    }
}
