/*
 * Each getter and setter reads or writes the value of a Compose MutableState that the caller
 * passes in, so the state lives with the caller and these helpers keep none of their own. A
 * setter's write goes through the snapshot system, which schedules recomposition of composables
 * that read that state.
 */
package icu.langyu.wfd

import androidx.compose.runtime.MutableState

// Read and write helpers for the login screen's state values: register mode, address,
// password, confirmation, code, reset mode and remember-me.

internal fun loginRegister(registerDelegate: MutableState<Boolean>): Boolean =
    registerDelegate.value

internal fun setLoginRegister(registerDelegate: MutableState<Boolean>, value: Boolean) {
    registerDelegate.value = value
}

internal fun loginAddress(addressDelegate: MutableState<String>): String =
    addressDelegate.value

/**
 * Stores the text exactly as given, with no trimming or validation.
 */
internal fun setLoginAddress(addressDelegate: MutableState<String>, value: String) {
    addressDelegate.value = value
}

internal fun loginPassword(passwordDelegate: MutableState<String>): String =
    passwordDelegate.value

internal fun setLoginPassword(passwordDelegate: MutableState<String>, value: String) {
    passwordDelegate.value = value
}

internal fun loginConfirm(confirmDelegate: MutableState<String>): String =
    confirmDelegate.value

internal fun setLoginConfirm(confirmDelegate: MutableState<String>, value: String) {
    confirmDelegate.value = value
}

internal fun loginCode(codeDelegate: MutableState<String>): String =
    codeDelegate.value

internal fun setLoginCode(codeDelegate: MutableState<String>, value: String) {
    codeDelegate.value = value
}

/**
 * Private, unlike its setter, so code outside this file can set reset mode but cannot read it
 * through this helper.
 */
private fun loginResetMode(resetModeDelegate: MutableState<Boolean>): Boolean =
    resetModeDelegate.value

internal fun setLoginResetMode(resetModeDelegate: MutableState<Boolean>, value: Boolean) {
    resetModeDelegate.value = value
}

internal fun loginRememberMe(rememberMeDelegate: MutableState<Boolean>): Boolean =
    rememberMeDelegate.value

/**
 * Only updates the state object; nothing in this helper saves the choice anywhere else.
 */
internal fun setLoginRememberMe(rememberMeDelegate: MutableState<Boolean>, value: Boolean) {
    rememberMeDelegate.value = value
}
