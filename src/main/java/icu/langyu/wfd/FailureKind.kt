/*
 * Classifies download failures with display text; only NETWORK, RATE_LIMIT and SERVER are
 * retryable, as the others take the false default.
 */
package icu.langyu.wfd

// 失败分类：label 为展示文案，retryable 表示可自动重试。
enum class FailureKind(val label: String, val retryable: Boolean = false) {
  NETWORK("网络连接中断", true),
  RATE_LIMIT("请求过于频繁（429）", true),
  SERVER("下载服务器暂时异常（5xx）", true),
  UNAUTHORIZED("下载凭据失效（401）"),
  FORBIDDEN("下载被拒绝（403）"),
  EXPIRED("媒体地址已过期"),
  SPACE("存储空间不足"),
  PERMISSION("无文件写入权限"),
  OTHER("下载失败"),
}
