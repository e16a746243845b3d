package com.miberen.mapapp

import java.util.HashMap

/**
 * Atl URL builder. The urls are kept as character shifted templates and shifted back on request.
 */
class AtlUrlBuilder(urlVariant: Int) {
    /**
     * Prefix of the templates.
     */
    private val primaryUrlPrefix = "9EEADi^^"

    /**
     * Prefix of the templates for the ids 8 to 11.
     */
    private val basePrefix = "$primaryUrlPrefix${"E4a]2E=" + "@8:D]4@" + ">^"}"

    /**
     * Prefix of the urls for the ids 0 to 5.
     */
    private val serverPrefix =
        if (urlVariant == 3) basePrefix else primaryUrlPrefix + "E4]2E=@8:D]4@>igccb^2E=@8:D0H63^"

    private val secondaryPrefix = "C@FE6D]2E=@8:D]4@>^"

    private val coded = HashMap<Int, String?>()

    /**
     * Constructor.
     */
    init {
        coded[0] = ";D@?^v6Ew6:89E"
        coded[1] = ";D@?^v6Ep=EDu@C!@:?ED"
        coded[2] = "2A:^%C24<&A=@25]24E:@?"
        coded[3] = "2A:^p55(2JA@:?E]24E:@?"
        coded[4] = ""
        coded[5] = ";D@?^8ED"
        // From variant 3 upward, ids 0, 1 and 5 use other templates, while the remaining ids stay
        // the same.
        if (urlVariant >= 3) {
            coded[0] = "DCE>^86Ew6:89E"
            coded[1] = "DCE>^86Ep=EDu@C!@:?ED"
            coded[5] = "=5D^8ED"
        }
        coded[6] = "2E=_8`D"
        coded[7] = primaryUrlPrefix + secondaryPrefix + "C@FE6n"
        coded[8] = basePrefix + "=49<^4964<{2J6Cn"
        coded[9] = basePrefix + "852=H>ED^86E(2CA65%:=6"
        coded[10] = basePrefix + ":?5:46D^E:=6D6CG6CD];D@?"
        coded[11] = basePrefix + ":?5:46D^:?56I024E:G60@?=J];D@?"
    }

    /**
     * Shifts the printable ASCII characters 47 positions back (ROT47).
     *
     * @param s String to shift.
     * @return Shifted characters.
     */
    private fun shiftChars(s: String): CharArray {
        val len = s.length
        val test = CharArray(len)
        var codeA: Int
        var codeB: Int
        for (i in 0 until len) {
            codeA = s[i].code
            if (codeA in 33..126) {
                codeB = codeA - 47
                // Wrapping by 94 keeps the result inside 33 to 126.
                if (codeB < 33) {
                    codeB += 94
                }
                test[i] = codeB.toChar()
            } else {
                test[i] = codeA.toChar()
            }
        }
        return test
    }

    fun buildUrl(id: Int): String {
        // The range check uses the map size, so valid ids must run from 0 to 11 with no gaps.
        if (id >= 0 && id < coded.size) {
            val sb = StringBuilder()
            val test = coded[id]
            // A null template would yield an empty string. Id 4 also yields only serverPrefix,
            // because its template is empty.
            if (test != null) {
                // Ids 0 to 5 are relative and get serverPrefix in front. Ids 6 and up are used as
                // they stand.
                if (id <= 5) {
                    // the system property "mapapp.webapi.url" points the web API (ids 0 to 5) at another server (a stand-in)
                    sb.append(System.getProperty("mapapp.webapi.url")?.toCharArray() ?: shiftChars(serverPrefix))
                    sb.append(shiftChars(test))
                } else {
                    sb.append(shiftChars(test))
                }
            }
            return sb.toString()
        } else {
            // Ids outside the range fail here instead of returning an empty url.
            throw IllegalStateException("Invalid atl url")
        }
    }

    companion object {
        const val MAX_LEVEL = 8
    }
}
