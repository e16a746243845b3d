package app.geo

import java.util.Locale

/**
 * Blank tokens are dropped, so runs of spaces collapse to one. Only the first char is uppercased;
 * the rest stay unchanged. Example: "a  bc" gives "A Bc".
 */
fun CharSequence.capitalizeWords(): String {
    val tokens = splitNonBlank(" ")
    val sb = StringBuilder()
    var i = 0
    for (token in tokens) {
        var tmpToken = token
        if (tmpToken.length > 0) {
            tmpToken = tmpToken[0].uppercaseChar() + tmpToken.substring(1)
            if (i > 0) sb.append(" ")
            sb.append(tmpToken)
        }
        i++
    }
    return sb.toString()
}

/**
 * Generate the capitalized version of this [String]. Check every segment
 * split by the given [sep], and generate the correct capitalized version
 * of it in the default [Locale].
 *
 * @param sep The [String] to use a separator.
 */
fun String.capitalizeSegments(sep: String): String {
    // The separator is not put back between tokens, so "foo-BAR" with "-" gives "FooBar".
    // Everything after each token's first char is lowercased in the default locale.
    val tokens = split(sep)
    val sb = StringBuilder()
    val locale = Locale.getDefault()
    for (token in tokens) {
        val len = token.length
        if (len == 0) continue
        var tmp = token.substring(0, 1).uppercase(locale)
        sb.append(tmp)
        if (len > 1) {
            tmp = token.substring(1, len)
            tmp = tmp.lowercase(locale)
            sb.append(tmp)
        }
    }

    return sb.toString()
}

/**
 * Repeat the given string as many times as the given repeat parameter, and append the given
 * separator if wished.
 *
 */
fun String.repeatWithSeparator(repeat: Int, sep: String = ","): String {
    // A repeat of zero or less yields "". Example: "a" repeated 3 times gives "a,a,a".
    val sb = java.lang.StringBuilder()
    var z = 0
    while (z < repeat) {
        sb.append(this)
        if (z < repeat - 1) {
            sb.append(sep)
        }
        z++
    }
    return sb.toString()
}

/**
 * Split by the given [delimiters] and drop the blank parts.
 */
fun CharSequence.splitNonBlank(vararg delimiters: String): List<String> {
    // Splits on any of the delimiters; pieces that are empty or only whitespace are removed.
    return split(*delimiters).filter { !it.isBlank() }
}
