/*
 * Holds values by key, with a separate map for each value type. putDoubleFromString parses text
 * first. If parsing fails, it logs the error and leaves any earlier value for that key unchanged.
 */
package app.kml

import app.geo.Logger

abstract class ValueStore {
    private val booleans = HashMap<String, Boolean>()
    private val strings = HashMap<String, String>()
    private val doubles = HashMap<String, Double>()
    private val unused = HashMap<String, Any>()

    /**
     * The key must be present: a missing key throws NullPointerException, so call hasDouble first.
     */
    fun getDouble(key: String): Double = doubles[key]!!
    fun hasDouble(key: String): Boolean = doubles.containsKey(key)
    fun putBoolean(key: String, value: Boolean) { booleans[key] = value }
    fun putDouble(key: String, value: Double) { doubles[key] = value }

    fun putDoubleFromString(key: String, doubleValue: String) {
        try {
            doubles[key] = doubleValue.toDouble()
        } catch (e: NumberFormatException) {
            Logger.logException(e)
        }
    }
}
