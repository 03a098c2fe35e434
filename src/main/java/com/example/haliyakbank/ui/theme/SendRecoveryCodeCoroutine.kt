/*
 * Posts the recovery email to the recovery service and routes the outcome to
 * sendRecoveryCodeResult, or any thrown exception to sendRecoveryCodeError, switching to the main
 * dispatcher for both.
 */
package com.example.haliyakbank.ui.theme

import androidx.compose.runtime.MutableState
import com.example.haliyakbank.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendRecoveryCodeCoroutine(
    recoveryEmail: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    showForgotPasswordDialog: MutableState<Boolean>,
    showCodeDialog: MutableState<Boolean>,
    forgotError: MutableState<String>
) {
    try {
        // The email is read once here, so later edits to recoveryEmail do not change this request.
        val response = ApiClient.recoveryService.sendRecoveryCode(mapOf("email" to recoveryEmail.value))
        withContext(Dispatchers.Main) {
            sendRecoveryCodeResult(
                response,
                isProcessing,
                showForgotPasswordDialog,
                showCodeDialog,
                forgotError
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            sendRecoveryCodeError(e, forgotError, isProcessing)
        }
    }
}
