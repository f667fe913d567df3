/*
 * Exception thrown to signal that a download was canceled.
 */
package icu.langyu.wfd

class DownloadCanceled : Exception("已取消")
