/*
 * Callers without a name use the three-argument export, so subclasses override only the
 * four-argument one, which then receives null.
 */
package app.kml

import android.content.Context
import com.miberen.mapapp.FileExporter2
import java.io.File

/** Base of the app's file writers: writes the given items into a file, the name given optionally (FileExporter2 with a default last argument). */
abstract class FileExporter : FileExporter2 {

    fun export(ctx: Context, outFile: File, items: List<*>): File = export(ctx, outFile, items, null)
}
