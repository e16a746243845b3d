/*
 * Answers connectivity questions using the system ConnectivityManager, looked up from the given
 * Context on every call. isDownloadAllowed combines isOnWifi and isMetered, so Wi-Fi permits
 * downloads even when metered.
 */
package app.geo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

object NetworkUtils
{
    fun isOnline(ctx: Context): Boolean
    {
        val connManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return when
        {
            // From API 23, online means the active network reports one of the listed transports;
            // no active network or null capabilities gives false.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
            {
                connManager.getNetworkCapabilities(connManager.activeNetwork)?.run {
                    when
                    {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> true
                        else -> false
                    }
                } ?: false
            }
            else ->
                connManager.activeNetworkInfo?.run {
                    // connected to the internet
                    isConnected
                } ?: false
        }
    }

    fun isMetered(ctx:Context):Boolean
    {
        val connManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only reflects the currently active network, so the answer can change whenever the system
        // switches networks.
        return connManager.isActiveNetworkMetered
    }

    /** Downloads run on Wi-Fi or on any network that is not metered. */
    fun isDownloadAllowed(ctx: Context): Boolean = isOnWifi(ctx) || !isMetered(ctx)

    fun isOnWifi(ctx:Context):Boolean
    {
        val connManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netnfo = connManager.activeNetworkInfo

        // Uses the legacy network-info API on every API level, unlike isOnline; no active network
        // or a disconnected one gives false.
        if (netnfo != null && netnfo.isConnected)
        {
            if (netnfo.type == ConnectivityManager.TYPE_WIFI)
            {
                return true
            }
        }
        return false
    }
}
