/*
 * Turns an int array into a semicolon-separated string and parses such a string back into ints;
 * the MIN/MAX enum is not used by either method.
 */
package app.geo

object IntListCodec {

    fun encodeInts(ints: IntArray?): String {
        // Null and empty arrays both encode to an empty string.
        return if (ints == null || ints.isEmpty()) "" else {
            val sb = StringBuilder()
            val l = ints.size
            for ((i, member) in ints.withIndex()) {
                sb.append(member.toString())
                // Separators go only between members, so [1, 2, 3] becomes "1;2;3".
                if (i < l - 1) sb.append(';')
            }
            sb.toString()
        }
    }

    enum class MinMax(val value: String) {
        MIN("MIN"),
        MAX("MAX")
    }

    fun decodeInts(serialized: String?): IntArray? {
        if (serialized == null) {
            return null
        } else {
            val split = serialized.split(';')

            val result = IntArray(split.size)

            run {
                var i = 0
                val l = result.size
                while (i < l) {
                    // Each piece must parse as an Int, or toInt throws NumberFormatException.
                    result[i] = split[i].toInt()
                    ++i
                }
            }

            return result
        }
    }
}
