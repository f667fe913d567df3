package icu.langyu.wfd

/**
 * avatar and sourceText default to empty; items holds the media entries.
 */
data class ParseResult(
    val title: String, val platform: String, val author: String, val cover: String,
    val avatar: String = "",
    val items: List<MediaItem>, val pageUrl: String, val sourceText: String = ""
) {
    /** The name stem of files saved from this result: its title (or platform) and the work id of its page. */
    fun filenameBase() = SafeNames.component(
        listOf(title.take(40).ifBlank { platformLabel(platform) }, Parser.canonical(pageUrl).substringAfterLast('/'))
            .filter { it.isNotBlank() }.joinToString("_"),
    )
}
