/*
 * Turns an account string into a case- and whitespace-insensitive SHA-256 hex key.
 */
package icu.langyu.wfd

import java.security.MessageDigest
import java.util.Locale

object AccountKeys {
    fun normalize(account: String): String = account.trim().lowercase(Locale.ROOT)

    /** Lowercase hex SHA-256 of the normalized account. */
    fun storageKey(account: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalize(account).toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits, giving a 64-character string.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
