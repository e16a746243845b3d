/*
 * Holds only the listener type, which a lambda can implement because it is a fun interface with
 * one method.
 */
package app.dialog2

/** The WMS server choice: what the server suggestions hand the picked server's capabilities URL to. */
object WmsServerDialog {

    /** Takes the capabilities URL of the WMS server the user picked. */
    fun interface ServerPickListener {
        fun onServerPicked(url: String)
    }
}
