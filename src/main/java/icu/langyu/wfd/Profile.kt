/*
 * Plain data holder for one account's email, timestamps, disabled flag, ban reason and points.
 */
package icu.langyu.wfd

data class Profile(
  val email: String,
  val created: String,
  val lastLogin: String,
  val disabled: Boolean,
  val banReason: String,
  val points: Int,
)
