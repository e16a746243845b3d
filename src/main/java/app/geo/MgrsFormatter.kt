/*
 * Turns a zone, band, easting and northing held by the GridPosition superclass into MGRS text. The
 * output is a two-digit zone, the band, the 100 km column and row letters from LetterTables, then
 * five easting and five northing digits. MgrsConverter.format sets the values and then calls
 * toString. The separator starts empty, so output is compact unless MgrsConverter.setSeparator
 * changes it.
 */
package app.geo

import java.util.Hashtable

/**
 * Class used to format a given location as an MGRS coordinate.
 *
 */
class MgrsFormatter : GridPosition() {

    private val tables = LetterTables()

    init {
        setToStringRoundMethod(RoundingMethod.round)
        separator = ""
    }

    /**
     * Gets a string representing the MGRS coordinate.
     *
     * @see java.lang.Object#toString()
     */
    override fun toString(): String {
        val roundedEasting = roundValue(easting)
        val roundedNorthing = roundValue(northing)
        val columnLetter = tables.columnLetter(zoneNumber, roundedEasting)
        val rowLetter = tables.rowLetter(zoneNumber, roundedNorthing)

        // Only the last five digits are kept, i.e. metres within the 100 km square: 612300 gives
        // "12300". Shorter values are left-padded first, so 123 gives "00123".
        val eValue = formatRounded(easting).let {
            if (it.length < 5) "00000$it" else it
        }.takeLast(5)

        val nValue = formatRounded(northing).let {
            if (it.length < 5) "0000$it" else it
        }.takeLast(5)

        val result = StringBuilder()
        result.append(twoDigitFormat.format(zoneNumber.toLong()))
        result.append(latZone)
        if (separator != null) {
            result.append(separator)
        }
        result.append(columnLetter)
        result.append(rowLetter)
        if (separator != null) {
            result.append(separator)
        }
        result.append(eValue)
        if (separator != null) {
            result.append(separator)
        }
        result.append(nValue)

        return result.toString()
    }

    /**
     * Lookup tables for the easting and northing letters of the grid.
     */
    private class LetterTables {
        private val columnLetters = Hashtable<Int, String>()
        private val rowLetters = Hashtable<Int, String>()

        init {
            columnLetters[1] = "A"
            columnLetters[2] = "B"
            columnLetters[3] = "C"
            columnLetters[4] = "D"
            columnLetters[5] = "E"
            columnLetters[6] = "F"
            columnLetters[7] = "G"
            columnLetters[8] = "H"
            columnLetters[9] = "J"
            columnLetters[10] = "K"
            columnLetters[11] = "L"
            columnLetters[12] = "M"
            columnLetters[13] = "N"
            columnLetters[14] = "P"
            columnLetters[15] = "Q"
            columnLetters[16] = "R"
            columnLetters[17] = "S"
            columnLetters[18] = "T"
            columnLetters[19] = "U"
            columnLetters[20] = "V"
            columnLetters[21] = "W"
            columnLetters[22] = "X"
            columnLetters[23] = "Y"
            columnLetters[24] = "Z"

            rowLetters[0] = "V"
            rowLetters[1] = "A"
            rowLetters[2] = "B"
            rowLetters[3] = "C"
            rowLetters[4] = "D"
            rowLetters[5] = "E"
            rowLetters[6] = "F"
            rowLetters[7] = "G"
            rowLetters[8] = "H"
            rowLetters[9] = "J"
            rowLetters[10] = "K"
            rowLetters[11] = "L"
            rowLetters[12] = "M"
            rowLetters[13] = "N"
            rowLetters[14] = "P"
            rowLetters[15] = "Q"
            rowLetters[16] = "R"
            rowLetters[17] = "S"
            rowLetters[18] = "T"
            rowLetters[19] = "U"
            rowLetters[20] = "V"
        }

        /**
         * Gets the letter for the given column/zone/easting triple.
         */
        fun columnLetter(zone: Int, easting: Double): String {
            val colOrigin = (8 * ((zone - 1) % 3) + 1).toDouble()
            val colInt = Math.floor(colOrigin + easting / 100000 - 1).toInt()

            return columnLetters[colInt] ?: ""
        }

        /**
         * Gets the letter for the given row/zone/northing triple.
         */
        fun rowLetter(zone: Int, northing: Double): String {
            // Odd zones start the row cycle at 1 and even zones at 6; % 20 wraps within the
            // 20-letter A–V cycle, with both 0 and 20 mapping to V. For zone 4 with a northing of
            // 2367800: 6 + 23 = 29, and 29 % 20 = 9, which is "J". A negative remainder is shifted
            // by 19.
            val rowOriginInt = 5 * ((zone - 1) % 2) + 1
            val rowOrigin = rowOriginInt.toDouble()
            val nthInt = (northing / 100000).toInt()
            var rowInt = rowOrigin + nthInt
            rowInt %= 20

            if (rowInt < 0) {
                rowInt = rowInt + 19
            }

            val idx = Math.floor(rowInt).toInt()
            return rowLetters[idx] ?: ""
        }
    }
}
