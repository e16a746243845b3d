/*
 * Download callbacks: one at start with a context and a result handler, then progress reports
 * whose boolean return decides whether downloading continues.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

public interface DownloadListener {

    void onStart(Context ctx, ActivityResultHandler getResultHandler);

    /**
     * Do something with the progress of downloads.
     *
     * @return True if the download should be continued.
     */
    boolean onProgress(long downloaded, long total, int result, File dest);
}
