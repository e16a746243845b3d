/*
 * Callback pair for delivering string results and signalling that processing has finished.
 */
package com.miberen.mapapp;

public interface StringCallback {

    /**
     * A result has been determined.
     *
     * @param result the result.
     */
    void onResult(String result);

    /**
     * The processing is done.
     */
    void onDone();
}
