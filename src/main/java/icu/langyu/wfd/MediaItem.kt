/*
 * Describes one media entry, whose pieces can nest further MediaItem values.
 */
package icu.langyu.wfd

data class MediaItem(val type: String, val url: String, val cover: String = "", val pieces: List<MediaItem> = emptyList(), val title: String = "")
