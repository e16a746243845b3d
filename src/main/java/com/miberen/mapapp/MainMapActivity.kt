/*
 * Adds two things to the purchase-aware map screen: a rating prompt check on a fresh start, and
 * passing single picks from list dialogs to the map controller.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import app.dialog2.ExpandableListViewDialogFragment

/** The main map activity of this app: the map screen with the purchase and ads handling of the free version. */
class MainMapActivity : PurchaseAwareActivity(), ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Skipped on recreation, so a rotation cannot bring the prompt up a second time; app_sc
        // defaults to 0.
        super.onCreate(savedInstanceState)
        // once a start (LicenseViewModel counts the starts in app_sc): RatingDialogFragment's rules decide on the rating prompt
        if (savedInstanceState == null) RatingDialogFragment.maybeShowRatingPrompt(this, getDefaultPrefs().getInt("app_sc", 0))
    }

    /** The unit chosen in the measure mode's unit dialogs (4565 length, 4566 area) goes to the map's measure mode. */
    override fun onItemSelected(action: Int, item: ExpandableListViewDialogFragment.Item, returnData: Intent?) {
        // Every single pick is passed on whatever its action, along with the dialog's return data.
        getMapController().onUnitSelected(action, item, returnData)
    }

    /**
     * Multiple picks are ignored on this screen.
     */
    override fun onItemsSelected(action: Int, items: Array<ExpandableListViewDialogFragment.Item>, returnData: Intent?) {
    }
}
