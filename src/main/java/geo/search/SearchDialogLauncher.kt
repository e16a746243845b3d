/*
 * Opens a single-selection expandable list dialog whose groups come from the place name index. It
 * passes the action code and the positive button label to the dialog through its arguments. When a
 * location is known, it is wrapped in an Intent under searchLoc and stored in the arguments as
 * returnData. Without a location, no returnData entry is set.
 */
package geo.search

import android.content.Intent
import android.location.Location
import android.os.Bundle
import app.dialog2.ExpandableListViewDialogFragment
import app.geo.DialogHelper
import app.search.PlaceNameIndex
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TileMapActivity

/**
 * Opens a selection dialog for the groups of the place name index.
 *
 */
object SearchDialogLauncher {

    fun launchSearch(activity: TileMapActivity, action: Int, location: Location?) {
        val ctx = activity.applicationContext

        val groups = ExpandableListViewDialogFragment.GroupData.fromMap(PlaceNameIndex.get(ctx).index)
        val searchDialog = ExpandableListViewDialogFragment()
        val args = Bundle()
        args.putBoolean("multislct", false)
        args.putParcelable("groups", groups)
        args.putString("bt.pos.txt", ctx.getString(StringRes.positiveButtonLabel))
        args.putInt("action", action)
        if (location != null) {
            val returnData = Intent()
            returnData.putExtra("searchLoc", location)
            args.putParcelable("returnData", returnData)
        }
        searchDialog.arguments = args

        DialogHelper.showDialog(activity.supportFragmentManager, searchDialog)
    }
}
