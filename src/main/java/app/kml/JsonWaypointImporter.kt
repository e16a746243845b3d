/*
 * Reads locations from the stream with CsvReader and hands each one to the collector as a
 * waypoint. A null stream adds nothing.
 */
package app.kml

import android.content.Context
import java.io.InputStream

/** Imports waypoints read by [CsvReader]. */
class JsonWaypointImporter : KmlReader() {

    override fun readStream(context: Context, collector: ActivityCollector, stream: InputStream?, settings: ImportSettings?) {
        if (stream != null) {
            for (loc in CsvReader().read(stream)) collector.addWaypoint(loc)
        }
    }
}
