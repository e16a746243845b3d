package app.dialog

/**
 * What a shown notification holds: its id, title, text, large and small icon and the actions offered.
 */
internal class NotificationInfo(
    val notificationId: Int,
    val title: String,
    val text: String,
    val largeIconResId: Int,
    val smallIconResId: Int,
    val actions: Array<TextPair>
)
