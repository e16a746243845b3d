/*
 * Marker edits go through three setters only. Size is one of three classes rather than a number,
 * and nothing can be read back.
 */
package app.drawing.objects

/**
 * A point marker whose colour, size and symbol can be edited.
 */
interface MarkerStyle {

    enum class SizeClass {
        Small,
        Medium,
        Large
    }

    fun setMarkerColor(color: Int)

    fun setMarkerSize(size: SizeClass)

    /**
     * The symbol is given as the id of a map icon, as text.
     */
    fun setMarkerSymbol(symbol: String)
}
