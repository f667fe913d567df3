/*
 * Decides whether network work may run: an account with wifiOnly on is allowed only over an active
 * unmetered internet connection.
 */
package icu.langyu.wfd

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkPolicy {
    fun unmetered(context: Context): Boolean {
        // A missing connectivity service or no active network counts as metered, so wifiOnly
        // accounts are refused.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    fun allowed(context: Context, account: String): Boolean =
        !AppSettings(context, account).wifiOnly || unmetered(context)
}
