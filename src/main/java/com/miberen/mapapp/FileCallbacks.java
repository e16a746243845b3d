/*
 * Holder type for a callback reporting whether a file was produced, with its PDF printer.
 */
package com.miberen.mapapp;

import pdf.layout.PdfPrinter;

import java.io.File;

public abstract class FileCallbacks {

    public interface FileCallback {
        void onFile(boolean success, PdfPrinter printer, File file);
    }
}
