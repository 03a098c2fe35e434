/*
 * Moves the recovery flow from the code dialog to the new-password dialog when verification
 * succeeds, and otherwise shows the server message or a fixed fallback.
 */
package com.example.haliyakbank.ui.theme

import androidx.compose.runtime.MutableState
import com.example.haliyakbank.model.GenericResponse
import retrofit2.Response

fun verifyRecoveryCodeResult(
    response: Response<GenericResponse>,
    isProcessing: MutableState<Boolean>,
    showCodeDialog: MutableState<Boolean>,
    showNewPasswordDialog: MutableState<Boolean>,
    forgotError: MutableState<String>
) {
    // Cleared before branching, so both outcomes re-enable input.
    isProcessing.value = false
    if (response.isSuccessful && response.body()?.success == true) {
        showCodeDialog.value = false
        showNewPasswordDialog.value = true
    } else {
        forgotError.value = response.body()?.message ?: "Неверный код"
    }
}
