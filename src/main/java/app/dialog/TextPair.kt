package app.dialog

/**
 * Keep primary/secondary text together
 *
 */
internal class TextPair {
    var primaryText: String? = null
    var secondaryText: String? = null
}
