/*
 * A single callback; the picked colour arrives as a plain int.
 */
package colorpicker

/**
 * Told which colour the user picked in a colour palette.
 */
interface ColorPickedListener {
    fun onColorSelected(color: Int)
}
