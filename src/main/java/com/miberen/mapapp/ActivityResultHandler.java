/*
 * Contract for objects that take an activity's result by request and result code and supply a
 * title. The nested listener reports messages and selected paths.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A handler for activity results.
 */
public interface ActivityResultHandler {

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    String getTitle();

    public interface ResultListener {

        void onMessage(String message);

        void onSelect(Context ctx, String path);

    }
}
