/*
 * Asks the update client for update info, using the application context and the app version; the
 * result may be null.
 */
package icu.langyu.wfd

import android.app.Application

suspend fun updateFetch(model: AppModel): UpdateInfo? =
    UpdateClient.fetch(model.getApplication<Application>(), model.appVersion)
