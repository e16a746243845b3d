/*
 * Declares a single callback that takes an org.json JSONObject to act on.
 */
package com.miberen.mapapp;

import org.json.JSONObject;

public interface JsonConsumer {
    void applyJson(JSONObject o);
}
