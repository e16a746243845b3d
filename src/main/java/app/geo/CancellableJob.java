package app.geo;

/**
 * Holds a cancellation flag that the job is expected to poll itself.
 */
public abstract class CancellableJob {
    private boolean cancelled;

    public abstract void onProgress(int progress, int max);

    /**
     * Marks this job as cancelled.
     */
    public final void cancel() {
        // Only sets the flag; it does not interrupt work already running.
        cancelled = true;
    }

    /**
     * @return true if the job was cancelled
     */
    public final boolean isCancelled() {
        return cancelled;
    }
}
