/*
 * Last step of password recovery. It posts the new password together with the recovery email and
 * hands the answer to resetPasswordResult. If the call throws, it writes the error and clears the
 * busy flag itself.
 */
package com.example.haliyakbank.ui.theme

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.haliyakbank.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the email from step one with the new password. The handlers run on Dispatchers.Main
 * because they write Compose state and show a Toast.
 */
suspend fun saveNewPassword(
    recoveryEmail: MutableState<String>,
    newPassword: MutableState<String>,
    context: Context,
    isProcessing: MutableState<Boolean>,
    showNewPasswordDialog: MutableState<Boolean>,
    forgotError: MutableState<String>
) {
    try {
        // The map keys become the JSON field names of the reset request.
        val response = ApiClient.recoveryService.resetPassword(mapOf(
            "email" to recoveryEmail.value,
            "password" to newPassword.value
        ))
        withContext(Dispatchers.Main) {
            resetPasswordResult(response, context, isProcessing, showNewPasswordDialog, forgotError)
        }
    } catch (e: Exception) {
        // Any thrown error, from the network or from conversion, becomes a visible message.
        // isProcessing is cleared here because this path skips resetPasswordResult.
        withContext(Dispatchers.Main) {
            forgotError.value = "Ошибка: ${e.message}"
            isProcessing.value = false
        }
    }
}
