/*
 * Fetches the favorites of the given account through the model's api.
 */
package icu.langyu.wfd

class RefreshFavorites(
    private val model: AppModel,
    private val account: String,
) {
    operator fun invoke() = model.api.favorites(account)
}
