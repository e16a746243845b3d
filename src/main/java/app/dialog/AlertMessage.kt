/*
 * Stores an alert's icon resource, title, text, gravity, timeout and any number of text-pair
 * actions.
 */
package app.dialog

internal class AlertMessage(
    private var iconResId: Int,
    private var title: String,
    private var text: String,
    private var gravity: Int,
    private var timeout: Int,
    vararg actions: TextPair
) {
    private val actions: Array<out TextPair>

    init {
        this.actions = actions
    }
}
