package icu.langyu.wfd

/**
 * avatar and sourceText default to empty; items holds the media entries.
 */
data class ParseResult(
    val title: String, val platform: String, val author: String, val cover: String,
    val avatar: String = "",
    val items: List<MediaItem>, val pageUrl: String, val sourceText: String = ""
)
