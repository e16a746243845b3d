/*
 * Holds a configuration and a LayerRegistry but defines no behavior of its own.
 */
package app.navigation

class NavInstructionBuilder(private val config: NavInstructionConfig) {

    private val formatter = LayerRegistry()

}
