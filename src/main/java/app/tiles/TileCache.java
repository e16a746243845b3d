/*
 * Derives a capacity and a load-factor threshold for a tile cache from a static screen density, a
 * per-instance scale and an optional fixed size. The constructor and setFixedSize run
 * recalculateCapacity, which sets capacity and then threshold; a later setScreenDensity changes
 * neither on existing instances. equals and hashCode use the same eight instance fields and no
 * static ones.
 */
package app.tiles;

import app.cache.CacheMode;
import app.model.TileCacheBase;
import app.provider.TileProvider;

public class TileCache extends TileCacheBase {
	private static float baseScale = 1f;
	private static float screenDensity = 1f;
	public static float defaultScale = 1f;

	private int backgroundColor = 0xffeeeeee;

	private CacheMode mode = CacheMode.NONE;

	private int fixedSize;

	/**
	 * 179 is (int)(256 * 0.7), matching the default capacity; the constructor recomputes both.
	 */
	private int threshold = 179;
	private float loadFactor = 0.7f;
	private int capacity = 256;
	private int tileSize = 64;

	private float scale = baseScale;

	public TileCache() {
		super();

		recalculateCapacity();
	}

	public synchronized int getBackgroundColor() {
		return backgroundColor;
	}

	public static synchronized void setScreenDensity(float density) {
		screenDensity = density;
	}

	private void updateThreshold() {
		// The cast truncates: 384 * 0.7 = 268.8 gives 268.
		threshold = (int) (capacity * loadFactor);
	}

	private void recalculateCapacity() {
		// without a fixed size the capacity is the scaled size rounded to a multiple of tileSize
		int theCapacity = (fixedSize == 0) ? Math.max(tileSize,  Math.round( (screenDensity * 256f * scale) / tileSize) * tileSize) : fixedSize;
		// With tileSize 64 and scale 1: density 1.5 gives 384, density 2 gives 512, and density
		// 0.1 rounds to 0 and is raised to 64.
		capacity = theCapacity;
		updateThreshold();
	}

	public int getThreshold() {
		return threshold;
	}

	public synchronized float getScaledSize() {
		return screenDensity * scale;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TileCache)) return false;

		TileCache that = (TileCache) o;
		if (backgroundColor != that.backgroundColor) return false;
		if (mode != that.mode) return false;
		if (fixedSize != that.fixedSize) return false;
		if (threshold != that.threshold) return false;
		// Comparing bits makes NaN equal NaN and 0.0f differ from -0.0f.
		if (Float.floatToIntBits(loadFactor) != Float.floatToIntBits(that.loadFactor))
			return false;
		if (capacity != that.capacity) return false;
		if (tileSize != that.tileSize) return false;
		if (Float.floatToIntBits(scale) != Float.floatToIntBits(that.scale)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = 31 + backgroundColor;
		result = (31 * result) + mode.hashCode();
		result = (31 * result) + fixedSize;
		result = (31 * result) + threshold;
		result = (31 * result) + Float.floatToIntBits(loadFactor);
		result = (31 * result) + capacity;
		result = (31 * result) + tileSize;
		result = (31 * result) + Float.floatToIntBits(scale);
		return result;
	}

	/**
	 * 0 restores density-based sizing; any other value becomes the capacity as is.
	 */
	public void setFixedSize(int fixedSize) {
		this.fixedSize = fixedSize;
		recalculateCapacity();
	}

	public synchronized TileProvider getTileProvider() {
		return null;
	}
}
