package geo2

open class TrackInfo(
    id: Long,
    name: String,
    labelTrack: String?,
    descText: String?,
    private val distance: Double,
    durationSeconds: Int,
    private val color: Int,
    private val width: Int,
    private var timestamp: Long
) : StoredItem(id, name, false) {
    /**
     * Null labels and descriptions become empty strings, and both are trimmed only here; the
     * setters store values as given.
     */
    private var label3: String = labelTrack?.trim() ?: ""
    private var description: String = descText?.trim() ?: ""
    private var duration = 0L
    private var showOnMap = false
    private var visible = false
    private var selected3 = false
    private var locked = false
    private var favorite = false
    private var archived = false

    /**
     * Unsaved tracks use -1 for id, distance, duration, color and width and 0 for the timestamp.
     */
    constructor(name: String, labelTrack: String?, descText: String?) : this(-1, name, labelTrack, descText, -1.0, -1, -1, -1, 0)

    init {
        // Duration arrives in seconds and is widened to Long; setDuration later takes whatever
        // unit the caller supplies.
        duration = durationSeconds.toLong()
    }

    fun isSelected3(): Boolean {
        return selected3
    }

    fun isArchived(): Boolean {
        return archived
    }

    fun isLocked(): Boolean {
        return locked
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun getDescription(): String {
        return description
    }

    fun getDistance(): Double {
        return distance
    }

    fun getDuration(): Long {
        return duration
    }

    fun isShowOnMap(): Boolean {
        return showOnMap
    }

    fun getColor(): Int {
        return color
    }

    fun getWidth(): Int {
        return width
    }

    fun getTime(): Long {
        return timestamp
    }

    override fun toString(): String {
        // Shows the inherited label, not label3.
        return label
    }

    fun getLabel3(): String {
        return label3
    }

    fun isFavorite(): Boolean {
        return favorite
    }

    fun setLabel3(label3: String) {
        this.label3 = label3
    }

    fun setFavorite(favorite: Boolean) {
        this.favorite = favorite
    }

    fun setSelected3(selected3: Boolean) {
        this.selected3 = selected3
    }

    fun setArchived(archived: Boolean) {
        this.archived = archived
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun setDescription(description: String) {
        this.description = description
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun setShowOnMap(showOnMap: Boolean) {
        this.showOnMap = showOnMap
    }

    /** `true` for a track read from a file, `false` for a recorded one. */
    var isImported = false

    /** The activity of the track (walking, cycling, ...), given as labelTrack. */
    var activity: String
        get() = label3
        set(value) { label3 = value }

    /** The number of track points, given in the color slot of the constructor. */
    val pointCount: Int
        get() = color

    /** The number of segments, given in the width slot of the constructor. */
    val segmentCount: Int
        get() = width

    /** Whether the points carry a time (the visible flag). */
    var isTimeSet: Boolean
        get() = visible
        set(value) { visible = value }

    /** Whether the points carry an altitude (the selected3 flag). */
    var isAltitudeSet: Boolean
        get() = selected3
        set(value) { selected3 = value }

    /** Whether the points carry an accuracy (the favorite flag). */
    var isAccuracySet: Boolean
        get() = favorite
        set(value) { favorite = value }

    /** Whether the points carry a speed (the locked flag). */
    var isSpeedSet: Boolean
        get() = locked
        set(value) { locked = value }

    /** Whether the points carry a pace (the archived flag). */
    var isPaceSet: Boolean
        get() = archived
        set(value) { archived = value }

    companion object

    /**
     * Start and end begin at 0 and are set separately from construction.
     */
    class Timing(private val id: Long, private val name: String, private val offset: Long) {
        var start = 0L
        var end = 0L
    }
}
