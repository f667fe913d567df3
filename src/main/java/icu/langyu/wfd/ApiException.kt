/*
 * Exception type carrying only a message, with no cause or extra fields.
 */
package icu.langyu.wfd

class ApiException(message: String) : Exception(message)
