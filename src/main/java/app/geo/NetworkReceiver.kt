/*
 * Ranks the active network on each connectivity broadcast and reports the change through a
 * Callback. Constructing an instance registers it for CONNECTIVITY_ACTION on the application
 * context, and it keeps receiving until unregister is called. Each broadcast compares the new rank
 * with the stored one, calls at most one callback, then stores the new info and rank, which
 * isConnected and statusText read. The companion checkNetworkAllowed is a separate one-shot check
 * that shows a dialog and returns false unless the device is online over Wi-Fi or Ethernet.
 */
package app.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import res.StringRes
import app.dialog2.AlertDialogFragment

/**
 * get notified about connectivity-changes.
 */
class NetworkReceiver(ctx: Context, private val callback: Callback) : BroadcastReceiver() {

    /**
     * For a given broadcast, onReceive calls at most one of these. Equal ranks call none.
     */
    interface Callback {
        fun onUpgraded()

        fun onDowngraded()

        fun onNoConnectivity()
    }

    /**
     * Registration and unregistration both go through this one context, which unregisterReceiver
     * requires.
     */
    private val appContext: Context = ctx.applicationContext
    private val connectivityManager: ConnectivityManager
    private var activeNetworkInfo: NetworkInfo?
    private var lastConnectionType = 0

    init {
        connectivityManager =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Seeds the stored rank from the current network, so the first broadcast is compared with
        // the real state rather than with 0.
        activeNetworkInfo = connectivityManager.activeNetworkInfo
        lastConnectionType = connectionType(activeNetworkInfo)

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        appContext.registerReceiver(this, intentFilter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val info = connectivityManager.activeNetworkInfo
        val connType = connectionType(info)

        // A broadcast flagged as no connectivity fires only onNoConnectivity, whatever the ranks
        // are. The new rank is still stored afterwards.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, java.lang.Boolean.FALSE)) {
            callback.onNoConnectivity()
        } else {
            // Going from Wi-Fi (8) to mobile (4) calls onDowngraded, and going from mobile (4) to
            // Ethernet (10) calls onUpgraded.
            if (connType < lastConnectionType) {
                callback.onDowngraded()
            }

            if (connType > lastConnectionType) {
                callback.onUpgraded()
            }
        }

        // Stored only after the callbacks run, so a callback that reads isConnected or statusText
        // still sees the previous network.
        activeNetworkInfo = info
        lastConnectionType = connType
    }

    /**
     * Roaming is tested first, so a roaming mobile connection ranks 0 like no connection, not 4.
     * Unlisted types also rank 0.
     */
    private fun connectionType(info: NetworkInfo?): Int {
        return if (info?.isConnected == true) {
            when {
                info.isRoaming -> 0
                info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_WIMAX -> 8
                info.type == ConnectivityManager.TYPE_MOBILE -> 4
                info.type == ConnectivityManager.TYPE_ETHERNET -> 10
                else -> 0
            }
        } else {
            0
        }
    }

    fun statusText(ctx: Context): CharSequence {
        // The metered test queries the live network and wins over every type. The other branches
        // read the info stored at the last broadcast or at construction.
        val resId = if (connectivityManager.isActiveNetworkMetered) {
            StringRes.network_state_metered
        } else {
            if (isConnected) {
                when (activeNetworkInfo!!.type) {
                    ConnectivityManager.TYPE_ETHERNET -> StringRes.network_state_ethernet_connected
                    ConnectivityManager.TYPE_WIFI -> StringRes.network_state_wifi_connected
                    ConnectivityManager.TYPE_MOBILE -> StringRes.network_state_roaming_state_connected
                    else -> StringRes.network_state_connected
                }
            } else {
                StringRes.network_state_no_connection
            }
        }
        return ctx.getString(resId)
    }

    /**
     * Reads the stored info rather than querying again, so it reflects the last broadcast.
     */
    val isConnected: Boolean
        get() = activeNetworkInfo?.isConnected == true

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so a
     * second call fails.
     */
    fun unregister() {
        appContext.unregisterReceiver(this)
    }

    companion object {
        /**
         * Checks whether we are 'online' via Wi-Fi or Ethernet. If offline or on any other
         * connection a dialog is shown and `false` is returned.
         */
        fun checkNetworkAllowed(fragmentActivity: FragmentActivity, itemID: Long, action: Int): Boolean {
            val ctxt = fragmentActivity.applicationContext

            val connManager = ctxt.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connManager.activeNetworkInfo

            val connected = info?.isConnected == true

            // An offline result shows a plain message dialog and returns false before the network
            // type is examined.
            if (!NetworkUtils.isOnline(ctxt)) {
                val dlg = DialogHelper.newMessageDialog(ctxt.getString(StringRes.gen_err_offline))
                dlg.arguments?.putString("bt.neg.txt", ctxt.getString(android.R.string.ok))
                DialogHelper.showDialog(fragmentActivity.supportFragmentManager, dlg)
                return false
            }

            // When connected is false the && short-circuits, so info!! is not evaluated on this
            // line.
            val isWifiOrEthernet = connected && (info!!.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET)
            if (!isWifiOrEthernet) {
                val dlg: AlertDialogFragment
                val args: Bundle
                val data: Intent
                // Both branches build the same dialog arguments (itemID wrapped in a returnData
                // intent, plus action) and differ only in message. A non-roaming, unmetered
                // network gets the mobile warning, and a roaming or metered one gets the metered
                // warning.
                when {
                    !info!!.isRoaming && !connManager.isActiveNetworkMetered -> {
                        dlg = AlertDialogFragment()
                        args = Bundle()
                        args.putString("msg", ctxt.getString(StringRes.mobile_network_warning))
                        args.putString("bt.pos.txt", ctxt.getString(StringRes.option_download))
                        data = Intent()
                        data.putExtra("_id", itemID)
                        args.putParcelable("returnData", data)
                        args.putInt("action", action)
                        dlg.arguments = args
                        DialogHelper.showOrAddDialog(fragmentActivity.supportFragmentManager, dlg, true)
                        return false
                    }
                    else -> {
                        dlg = AlertDialogFragment()
                        args = Bundle()
                        args.putString("msg", ctxt.getString(StringRes.metered_network_warning))
                        args.putString("bt.pos.txt", ctxt.getString(StringRes.option_download))
                        data = Intent()
                        data.putExtra("_id", itemID)
                        args.putParcelable("returnData", data)
                        args.putInt("action", action)
                        dlg.arguments = args
                        DialogHelper.showOrAddDialog(fragmentActivity.supportFragmentManager, dlg, true)
                        return false
                    }
                }
            }

            // Reached only when the device is online over a connected Wi-Fi or Ethernet network.
            return true
        }
    }
}
