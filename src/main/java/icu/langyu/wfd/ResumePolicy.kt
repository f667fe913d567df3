/*
 * Decides whether a partial HTTP response can be appended to an existing download at a given
 * offset.
 */
package icu.langyu.wfd

object ResumePolicy {
  data class Range(val start: Long, val end: Long, val total: Long)
  fun range(value: String?): Range? {
    val match = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(value.orEmpty()) ?: return null
    val numbers = match.groupValues.drop(1).map { it.toLongOrNull() ?: return null }
    /**
     * Only ranges reaching the last byte pass, so bytes 100-999/1000 is accepted and bytes
     * 100-499/1000 is rejected.
     */
    return Range(numbers[0], numbers[1], numbers[2]).takeIf { it.start >= 0 && it.end >= it.start && it.total > it.end && it.end == it.total - 1 }
  }
  fun canAppend(code: Int, contentRange: String?, offset: Long, actual: String?, expected: String): Boolean {
    if (offset <= 0 || code != 206) return false
    val range = range(contentRange) ?: return false
    // The ETag must be non-blank and must match, and a weak ETag starting with W/ never allows
    // appending.
    return range.start == offset && expected.isNotBlank() && actual == expected && !expected.startsWith("W/")
  }
}
