package com.miberen.mapapp;

/**
 * Base of the tile tasks run by the tile executors: the tile, and whether the task runs, has
 * finished or was cancelled.
 */
public abstract class TileLoadJob implements Runnable {

    private final TileCacheEntry tile;

    private volatile boolean running;

    private volatile boolean finished;

    private volatile boolean cancelled;

    public TileLoadJob(TileCacheEntry tile) {
        this.tile = tile;
    }

    public TileCacheEntry getTile() {
        return tile;
    }

    /**
     * A task that stops running counts as finished.
     */
    public void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void cancelTask() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** What the job loads, for the status pane: the label of the tile's layer. */
    public String describe(android.content.Context ctx) {
        return tile.getLayer().getLocalizedLabel(ctx);
    }

    /** The key the tile is requested under (its URL for online layers), for the status pane. */
    public String details() {
        return tile.getCacheKey();
    }

    @Override
    public String toString() {
        return tile.toString();
    }
}
