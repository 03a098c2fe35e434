/*
 * Sends the email and entered code together for verification, then on the main dispatcher passes
 * the response to verifyRecoveryCodeResult or any thrown exception to verifyRecoveryCodeError.
 */
package com.example.haliyakbank.ui.theme

import androidx.compose.runtime.MutableState
import com.example.haliyakbank.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifyRecoveryCodeCoroutine(
    recoveryEmail: MutableState<String>,
    recoveryCode: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    showCodeDialog: MutableState<Boolean>,
    showNewPasswordDialog: MutableState<Boolean>,
    forgotError: MutableState<String>
) {
    try {
        // The keys are email and code, and both fields are read from state at call time, so the
        // pair sent is whatever the dialogs hold at that moment.
        val response = ApiClient.recoveryService.verifyRecoveryCode(mapOf(
            "email" to recoveryEmail.value,
            "code" to recoveryCode.value
        ))
        withContext(Dispatchers.Main) {
            verifyRecoveryCodeResult(
                response,
                isProcessing,
                showCodeDialog,
                showNewPasswordDialog,
                forgotError
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            verifyRecoveryCodeError(e, forgotError, isProcessing)
        }
    }
}
