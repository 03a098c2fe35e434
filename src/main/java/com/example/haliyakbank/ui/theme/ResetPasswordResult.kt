/*
 * Applies a password-reset response to Compose state: clears the busy flag, then either closes the
 * new-password dialog with a toast or sets an error.
 */
package com.example.haliyakbank.ui.theme

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.haliyakbank.model.GenericResponse
import retrofit2.Response

fun resetPasswordResult(
    response: Response<GenericResponse>,
    context: Context,
    isProcessing: MutableState<Boolean>,
    showNewPasswordDialog: MutableState<Boolean>,
    forgotError: MutableState<String>
) {
    isProcessing.value = false
    // A 2xx status with a null body or success false still counts as failure.
    if (response.isSuccessful && response.body()?.success == true) {
        showNewPasswordDialog.value = false
        Toast.makeText(context, "Пароль обновлён", Toast.LENGTH_SHORT).show()
    } else {
        forgotError.value = response.body()?.message ?: "Не удалось обновить пароль"
    }
}
