/*
 * Hosts a RouteDetailFragment and deletes the route named by the first id in the "routeIds" extra
 * when dialog request 9 reports a result. The fragment gets the activity's full extras and is
 * added only on first creation, so after a recreation the restored fragment is kept. Deletion runs
 * on the IO dispatcher; back on the main thread, the route list is flagged to reload on resume and
 * the activity finishes.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import app.bulkdownload.RouteDatabase
import app.dialog2.AlertDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class P2PRouteDetailsFragmentActivity : BaseActivity3(), AlertDialogFragment.Callback {

    /**
     * -1 marks that no route id was supplied; the delete path then returns early without doing
     * anything.
     */
    private var routeId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("routeIds")) {
                extras.getLongArray("routeIds")?.let { arr ->
                    if (arr.isNotEmpty())
                        routeId = arr.first()
                }
            }
        }

        if (savedInstanceState == null) {
            val f = RouteDetailFragment()
            f.arguments = intent?.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }

    override fun onDialogResult(requestCode: Int, data: Intent?) {
        if (requestCode == 9) {
            if (routeId == -1L) return
            val db = RouteDatabase.get(this)
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    db.deleteRoutes(longArrayOf(routeId))
                }
                RouteListFragment.setReloadOnResume(true)
                finish()
            }
        }
    }

    override fun onDialogNegative(requestCode: Int, data: Intent?) {}

    override fun onDialogDismissed(requestCode: Int) {}

    override fun onDialogNeutral(requestCode: Int) {}
}
