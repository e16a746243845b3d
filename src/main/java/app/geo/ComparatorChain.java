package app.geo;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * A ComparatorChain is a Comparator that wraps one or
 * more Comparators in sequence.  The ComparatorChain
 * calls each Comparator in sequence until either 1)
 * any Comparator returns a non-zero result
 * (and that result is then returned),
 * or 2) the ComparatorChain is exhausted (and zero is
 * returned).  This type of sorting is very similar
 * to multi-column sorting in SQL.
 * <p/>
 * <p>
 * The order of any single Comparator in the list can be reversed.
 * <p/>
 * <p>
 * Calling a method that adds new Comparators after the first
 * comparison has been performed will cause an
 * UnsupportedOperationException to be thrown.
 *
 * @see java.util.Comparator
 * @see java.util.List
 */
public abstract class ComparatorChain implements Comparator {
    /**
     * <p>true</p> if the ComparatorChain is locked.
     */
    protected boolean locked = false;

    /**
     * The list of comparators in the chain.
     */
    protected List ordering;

    /**
     * A set bit reverses the result of the comparator at that index.
     */
    protected BitSet reverseFlags;

    /**
     * Construct a ComparatorChain with no Comparators.
     */
    public ComparatorChain() {
        // Starts with a mutable list and no reversed positions.
        this(new ArrayList(), new BitSet());
    }

    /**
     * The given list and bit set are kept without copying, so outside changes affect the chain.
     */
    public ComparatorChain(List ordering, BitSet reverseFlags) {
        this.ordering = ordering;
        this.reverseFlags = reverseFlags;
    }

    private void checkNotEmpty() {
        // An empty chain throws instead of treating every pair as equal.
        if (this.ordering.size() == 0) throw new UnsupportedOperationException("ComparatorChains must contain at least one Comparator");
    }

    private void checkNotLocked() {
        if (this.locked) throw new UnsupportedOperationException("Comparator ordering cannot be changed after the first comparison is performed");
    }

    /**
     * Add a Comparator to the end of the chain using the
     * forward sort order.
     *
     * @param comparator Comparator with the forward sort order
     */
    public void addComparator(Comparator comparator) {
        addComparatorOrder(comparator, false);
    }

    public void addComparatorOrder(Comparator comparator, boolean reverse) {
        // Once the first comparison has run, the order is fixed and adding throws.
        checkNotLocked();
        this.ordering.add(comparator);
        // The bit index must match the comparator's position, so it is set right after the add.
        if (reverse) this.reverseFlags.set(this.ordering.size() - 1);
    }

    /**
     * Perform a comparison on the data objects using the
     * Comparators contained in this chain.
     *
     * @param o1 The first object to compare
     * @param o2 The second object to compare
     * @return the first non-zero result, negated if that Comparator is reversed; 0 otherwise
     * @throws UnsupportedOperationException if the Comparator list is empty
     */
    @Override
    public int compare(Object o1, Object o2) {
        // Locking happens on the first compare, so a sort sees one fixed ordering.
        if (!this.locked) {
            checkNotEmpty();
            this.locked = true;
        }
        int i = 0;
        for (Object o : this.ordering) {
            int c;
            Comparator comparator = (Comparator) o;
            c = comparator.compare(o1, o2);
            // Only the first deciding comparator counts; its sign flips when that position is
            // reversed.
            if (c != 0) return this.reverseFlags.get(i) ? (-c) : c;
            i++;
        }
        // Zero only when every comparator considers the objects equal.
        return 0;
    }
}
