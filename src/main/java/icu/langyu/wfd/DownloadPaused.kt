/*
 * Exception thrown to signal that a download was paused.
 */
package icu.langyu.wfd

class DownloadPaused : Exception("已暂停")
