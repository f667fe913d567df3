/*
 * Manifest fields that fetch produces and that download and install check against.
 */
package icu.langyu.wfd

data class UpdateInfo(val version: String, val url: String, val notes: String, val sha256: String, val size: Long)
