/*
 * Forwards each download progress callback's byte counts unchanged to the model's update report.
 */
package icu.langyu.wfd

class InstallUpdateProgress(private val model: AppModel) : (Long, Long) -> Unit {
    override fun invoke(bytesDone: Long, bytesTotal: Long) = model.reportUpdate(bytesDone, bytesTotal)
}
