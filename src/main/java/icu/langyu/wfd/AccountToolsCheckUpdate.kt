/*
 * Click handler that asks the shared model to check for an update.
 */
package icu.langyu.wfd

class AccountToolsCheckUpdate(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.checkUpdate()
    }
}
