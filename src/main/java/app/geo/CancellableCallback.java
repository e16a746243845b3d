/*
 * Callback contract that pairs a cancelled check with value delivery; CancellableBase answers the
 * check from a private flag.
 */
package app.geo;

/**
 * A callback that can be cancelled.
 *
 */
public interface CancellableCallback<T> {
    boolean isCancelled();
    void deliver(T value);
    abstract class CancellableBase<T> implements CancellableCallback<T> {
        private boolean cancelled;
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    };
}
