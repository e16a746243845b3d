/*
 * Contract for exporting a list of items to a file in a destination directory. A static helper
 * forwards to export and swaps in a null file name when a mask bit says the name was omitted.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * A functional interface to export some items and get a file.
 */
public interface FileExporter2 {

    File export(Context pCtx, File pDestDir, List pItems, String pFileName);

    public abstract static class ExporterDefaults {

        public static File export(FileExporter2 exporter, Context pCtx, File pDestDir, List pItems, String pFileName, int mask, Object superCall) {
            // A non-null superCall is always rejected, so this helper only does plain dispatch to
            // the given exporter.
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: export");
            else {
                String fileName;
                // Bit 8 marks pFileName as omitted, and other bits are ignored. For example, mask
                // 8 passes null and mask 0 passes pFileName unchanged, which leaves naming to the
                // exporter.
                if ((mask & 8) != 0) fileName = null;
                else fileName = pFileName;

                return exporter.export(pCtx, pDestDir, pItems, fileName);
            }
        }
    }
}
