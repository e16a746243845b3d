/*
 * Hosts the cached-maps screen: on first creation it places a CachedMapsFragment in the activity's
 * content view and hands it the launching intent's extras as arguments. As the long-running-tasks
 * callback, it opens the bulk download progress screen on request.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miberen.mapapp.lrt.LongRunningTasks;

/**
 * Controller activity for the Cached Maps Fragment.
 */
public final class CachedMapsFragmentActivity extends BaseActivity implements LongRunningTasks.Callback {

    public CachedMapsFragmentActivity() {
        // default arguments of the base constructor
        super(0, 1, null);
    }

    /**
     * Opens the bulk download progress screen.
     */
    @Override
    public void openBulkDownload() {
        // Starts a separate activity rather than swapping fragments, so this screen stays
        // underneath it on the back stack.
        startActivity(new Intent(this, BulkDownloadProgressFragmentActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the existing fragment, so adding another here would stack a duplicate.
        if (null == savedInstanceState) {
            Fragment f = new CachedMapsFragment();
            Intent intent = getIntent();
            f.setArguments(intent.getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
        }
    }
}
