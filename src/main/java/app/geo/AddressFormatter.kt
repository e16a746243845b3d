/*
 * Builds a one-line address from a map of addr:* tags in three groups: street with house number,
 * then postcode, city and state, then country. Groups are joined with ", ". By default each tag
 * that is used is removed from the caller's map, so later code sees only the tags that were not
 * consumed.
 */
package app.geo

object AddressFormatter {

    private fun appendTag(
        builder: StringBuilder,
        tags: MutableMap<String, String>,
        key: String,
        removeAfterAppend: Boolean,
        prefix: String? = null,
    ): Boolean {
        // Returns false and leaves the builder untouched when the key is absent, so callers can
        // decide whether a dependent tag follows. The prefix is written only together with a
        // value.
        return if (tags.containsKey(key)) {
            if (prefix != null) builder.append(prefix)
            builder.append(tags[key])
            if (removeAfterAppend) tags.remove(key)
            true
        } else false
    }

    private fun MutableMap<String, String>.hasAnyKey(vararg keys: String): Boolean =
        keys.any { it in this }

    fun format(map: MutableMap<String, String>, removeAfterAppend: Boolean = true): String {
        val builder = StringBuilder()
        // The house number is appended only after a street. Without a street it is neither written
        // nor removed from the map.
        if (appendTag(builder, map, "addr:street", removeAfterAppend))
            appendTag(builder, map, "addr:housenumber", removeAfterAppend, " ")

        // Later groups are written only after earlier text, so with no street the result is "".
        // For example, {street=Main, postcode=123, country=X} gives "Main, 123, X".
        if (!builder.isBlank() && map.hasAnyKey("addr:postcode", "addr:city", "addr:state")) {
            builder.append(", ")
            appendTag(builder, map, "addr:postcode", removeAfterAppend)
            appendTag(builder, map, "addr:city", removeAfterAppend, " ")
            appendTag(builder, map, "addr:state", removeAfterAppend, " ")
        }
        if (!builder.isBlank() && map.hasAnyKey("addr:country")) {
            builder.append(", ")
            appendTag(builder, map, "addr:country", removeAfterAppend)
        }
        return builder.toString()
    }


}
