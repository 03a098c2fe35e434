/*
 * Applies the answer to the recovery-code request to the flags and error text that drive the
 * recovery dialogs.
 */
package com.example.haliyakbank.ui.theme

import androidx.compose.runtime.MutableState
import com.example.haliyakbank.model.GenericResponse
import retrofit2.Response

fun sendRecoveryCodeResult(
    response: Response<GenericResponse>,
    isProcessing: MutableState<Boolean>,
    showForgotPasswordDialog: MutableState<Boolean>,
    showCodeDialog: MutableState<Boolean>,
    forgotError: MutableState<String>
) {
    // Cleared first, on every outcome, so the busy indicator stops whether or not the code was
    // sent.
    isProcessing.value = false
    // Only the body's success flag moves the flow on: the email dialog is swapped for the code dialog.
    if (response.isSuccessful && response.body()?.success == true) {
        showForgotPasswordDialog.value = false
        showCodeDialog.value = true
    } else {
        // Retrofit parses no body for an error status, so such answers show the fixed fallback
        // text. showCodeDialog is left unchanged.
        forgotError.value = response.body()?.message ?: "Не удалось отправить код"
    }
}
