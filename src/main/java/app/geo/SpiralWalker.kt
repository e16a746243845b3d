package app.geo

/**
 * Expanding spiral grid walker.
 */
class SpiralWalker {
    private var stepCount: Int = 0
    private var ringIndex: Int = 0
    private var direction = Direction.LEFT // start direction
    private var innerSide: Int = 0
    private var sideGap: Int = 0
    private var outerSide: Int = 0
    var x: Int = 0
        private set
    var y: Int = 0
        private set
    var isLeftBound = false
    var isTopBound = false
    var isRightBound = false
    var isBottomBound = false
    private var turned = false
    private var orientation = Orientation.CLCK_WISE

    init {
        setOrientation(orientation)
    }

    /**
     * Helper function to get the ring's size.
     */
    private fun ringSize(ring: Int): Int {
        // Ring 0 is the single center cell; ring n is the square of side 2n+1 minus the inner
        // square, e.g. ring 1 has 9-1=8 cells.
        if (ring == 0) return 1 // center square
        val inner = sideLength(ring - 1)
        val outer = sideLength(ring)
        return (outer * outer) - (inner * inner)
    }

    /**
     * Get the size of a side of the given ring.
     */
    private fun sideLength(ring: Int): Int {
        return (ring * 2) + 1
    }

    /**
     * Get the ring's index for the given step index.
     */
    private fun ringForIndex(index: Int): Int {
        // Walks rings until the cumulative size exceeds the step index, e.g. step 5 lies in ring 1
        // because rings 0 and 1 cover indices 0 to 8.
        var offset = 0
        var size = ringSize(0)
        var ringIndex = 0
        while (true) {
            if ((size + offset) > index) {
                break
            }
            offset += size
            size = ringSize(++ringIndex)
        }
        return ringIndex
    }

    /**
     * offset (to be subtracted) from step index to get the
     * step index within the ring
     */
    private fun offsetInRing(step: Int, ring: Int): Int {
        if (ring == 0) return 0
        val lastSize: Int = sideLength(ring - 1)
        // Cells of all inner rings total the square of the inner side, e.g. ring 2 starts after 9
        // cells.
        return step - (lastSize * lastSize)
    }

    /**
     * Perform a step in the spiral grid.
     * @return `true` if successful or `false` when bounds reached for all four directions
     *
     * @see reset
     */
    fun step(): Boolean {
        // Move in the current direction
        when (direction) {
            Direction.LEFT -> --x
            Direction.RIGHT -> ++x
            Direction.UP -> --y
            Direction.DOWN -> ++y
        }
        stepCount++

        // If on new ring new logic!
        val newRingIndex = ringForIndex(stepCount)
        if (ringIndex != newRingIndex) {
            ringIndex = newRingIndex
            innerSide = sideLength(ringIndex - 1)
            outerSide = sideLength(ringIndex)
            // For ring 1 this is (8-1-3)/2=2, the run length between the two long sides.
            sideGap = (ringSize(ringIndex) - innerSide - outerSide) / 2
        }

        // Get index offset into this run
        val rindex: Int = offsetInRing(stepCount, ringIndex)

        // Turn if need to change direction
        direction = when {
            // The direction is picked from the position within the ring, using the table order set
            // by the orientation.
            rindex < innerSide -> directionTable[1]
            rindex < innerSide + sideGap -> directionTable[2]
            rindex >= innerSide + 2 * sideGap -> directionTable[0]
            else -> directionTable[3]
        }

        // false once all four bounds are set
        return !(isLeftBound && isTopBound && isRightBound && isBottomBound)
    }

    /**
     * Reset this walker to the beginning.
     */
    fun reset() {
        x = 0
        y = 0
        ringIndex = 0
        stepCount = 0
        innerSide = 0
        sideGap = 0
        outerSide = 0
        // Reset starts in the table's first direction, which equals the start direction set by
        // setOrientation.
        direction = directionTable[0]
        turned = false
        isLeftBound = false
        isTopBound = false
        isRightBound = false
        isBottomBound = false
    }

    /**
     * Allows changing the orientation of this expanding spiral grid walker.
     *
     * @param orientation The new orientation to set. Default is `clockwise`.
     */
    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        // The orientation swaps the direction table and start direction; calling this mid-walk
        // keeps position and counters.
        if (orientation === Orientation.CLCK_WISE) {
            directionTable = clockwiseDirections
            direction = Direction.RIGHT
        } else {
            directionTable = counterClockwiseDirections
            direction = Direction.DOWN
        }
    }

    enum class Direction { LEFT, UP, RIGHT, DOWN }

    enum class Orientation { CLCK_WISE, COUNTER_CLCK_WISE }

    /**
     * Direction table containing the directions
     */
    private lateinit var directionTable: Array<Direction>

    companion object {
        /**
         * The order of directions is important here it defines the pattern.
         */
        private val clockwiseDirections = arrayOf(Direction.RIGHT, Direction.DOWN, Direction.LEFT, Direction.UP)

        /**
         * The order of the directions is important here it defines the pattern.
         *
         */
        private val counterClockwiseDirections = arrayOf(Direction.DOWN, Direction.RIGHT, Direction.UP, Direction.LEFT)

    }
}
