/*
 * Fetches the profile through the model's api, passing no arguments.
 */
package icu.langyu.wfd

class RefreshProfile(private val model: AppModel) {
    operator fun invoke() = model.api.profile()
}
