/*
 * Keeps one shared bounding box, built once at class load, and hands that same instance to every
 * getBounds caller.
 */
package com.miberen.mapapp;

import geo2.BoundingBox;

public abstract class BoundsHolder {

	private final static BoundingBox BOUNDS =
			new BoundingBox(80.657, 31.516, 
							54.5212465081, 4.3453395497);
	
	
	/**
	 * @return The default bounds
	 */
	public final static BoundingBox getBounds() {
		return BOUNDS;
	}
}
