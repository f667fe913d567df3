/*
 * Enumerates the five screens the app can show.
 */
package icu.langyu.wfd

enum class Screen { Loading, Login, Home, Queue, Account }
