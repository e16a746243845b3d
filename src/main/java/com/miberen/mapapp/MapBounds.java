package com.miberen.mapapp;

import geo2.BoundingBox;

public abstract class MapBounds {

    /**
     * The default bounds.
     */
    private static final BoundingBox defaultBounds;

    /**
     * Lies wholly inside defaultBounds in every coordinate.
     */
    private static final BoundingBox secondaryBounds;

    static {
        // In both boxes the first value exceeds the third, and the second exceeds the fourth.
        defaultBounds = new BoundingBox(57.930809357, 15.4233536373, 54.5640782607, 7.421901811);

        secondaryBounds = new BoundingBox(57.001, 13.208, 54.321, 10.24);
    }

    /**
     * Get the default bounds.
     *
     * @return Bounding box.
     */
    public static final BoundingBox getDefaultBounds() {
        // Every caller gets this one shared instance, not a copy.
        return defaultBounds;
    }

    /**
     * Get the secondary bounds.
     *
     * @return bounding box.
     */
    public static final BoundingBox getSecondaryBounds(){
        return secondaryBounds;
    }
}
