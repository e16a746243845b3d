package app.geo

object StringUtils {

    /**
     * Truncates [text] to [maxLength] characters ending in an ellipsis,
     * optionally breaking at the last space in the second half.
     *
     * @return the truncated string
     */
    fun truncate(text: String, maxLength: Int, breakAtSpace: Boolean = false): String {
        if (text.length <= maxLength) {
            return text
        }
        // Keeps maxLength - 1 characters so the ellipsis brings the result to exactly maxLength,
        // e.g. 10 gives 9 chars plus the ellipsis.
        val truncated = text.substring(0, maxLength - 1)
        if (breakAtSpace) {
            val lastSpace = truncated.lastIndexOf(' ')
            // A space is used only in the second half, e.g. for maxLength 10 only at index 5 or
            // later, so short cuts are avoided.
            if (lastSpace != -1 && lastSpace >= maxLength / 2) {
                return text.substring(0, lastSpace) + '\u2026'
            }
        }
        return truncated + '\u2026'
    }

    fun join(stringArr: Array<String>, sep: String = ","): String {
        val sb = StringBuilder()
        val count = stringArr.size
        for (i in 0 until count) {
            sb.append(stringArr[i])
            if (i < count - 1) {
                sb.append(sep)
            }
        }
        return sb.toString()
    }
}
