package app.geo;

/**
 * A callback that can be cancelled.
 *
 */
public interface CancellableCallback {
    boolean isCancelled();
    void deliver(Object value);
    /**
     * Provides isCancelled only; nothing here sets the flag, and deliver is left to subclasses.
     */
    abstract class CancellableBase implements CancellableCallback {
        private boolean cancelled;
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    };
}
