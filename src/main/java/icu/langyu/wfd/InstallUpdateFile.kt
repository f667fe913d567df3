/*
 * Downloads the update described by info through UpdateClient, reporting progress to the model,
 * and returns the downloaded file.
 */
package icu.langyu.wfd

import android.app.Application
import java.io.File

class InstallUpdateFile(
    private val model: AppModel,
    private val info: UpdateInfo,
) {
    operator fun invoke(): File {
        return UpdateClient.download(model.getApplication<Application>(), info, InstallUpdateProgress(model))
    }
}
