/*
 * versionString holds the literal text; for example, V1_3_0 gives "1.3.0".
 */
package app.capabilities.ui

/** A WMS protocol version, with the string sent in the VERSION parameter. */
enum class WmsVersion(val versionString: String) {
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0")
}
