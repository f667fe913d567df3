/*
 * Opens the system notification settings screen for this app, naming its package in the extra that
 * the Settings intent reads.
 */
package icu.langyu.wfd

import android.content.Context
import android.content.Intent
import android.provider.Settings

class AccountToolsOpenNotifications(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
    }
}
