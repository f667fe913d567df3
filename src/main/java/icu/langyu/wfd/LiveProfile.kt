/*
 * Pairs a Profile with an integer revision; both take part in equality.
 */
package icu.langyu.wfd

data class LiveProfile(val profile: Profile, val revision: Int)
