/*
 * Reuses objects made by a Factory: next serves cached ones starting at position and creates more
 * past the end, while reset only rewinds position and never clears the cache.
 */
package app.geo;

import java.util.ArrayList;

/**
 * A supplier that caches items for reuse when reseted.
 *
 */
public class CachingSupplier {

    private final Factory factory;
    private ArrayList cache = new ArrayList<>();
    private int position;

    public CachingSupplier(Factory factory) {
        this.factory = factory;
    }

    public Object next() {
        Object obj;
        if (position < cache.size()) {
            obj = cache.get(position);
        } else {
            obj = factory.create();
            // Inserting at the front reverses order: creating A then B leaves [B, A], so after
            // reset next returns B first, then A.
            cache.add(0, obj);
        }
        position++;
        return obj;
    }

    public void reset() {
        position = 0;
    }

    public interface Factory {
        Object create();
    }
}
