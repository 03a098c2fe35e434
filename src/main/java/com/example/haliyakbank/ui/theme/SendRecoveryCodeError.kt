/*
 * Puts the exception message into the recovery error text and clears the busy flag.
 */
package com.example.haliyakbank.ui.theme

import androidx.compose.runtime.MutableState

fun sendRecoveryCodeError(
    e: Exception,
    forgotError: MutableState<String>,
    isProcessing: MutableState<Boolean>
) {
    forgotError.value = "Ошибка: ${e.message}"
    isProcessing.value = false
}
