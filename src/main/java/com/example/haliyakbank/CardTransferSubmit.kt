/*
 * Submits a card-to-card transfer with the trimmed receiver name and the amount as typed, then
 * reports the outcome through the caller's message, error and loading states. A body marked
 * successful with a transaction id goes to onSuccess; any other body is sorted by its message, and
 * an exact match calls the 2FA or declined callback. A non-success status, a missing body or a
 * thrown exception becomes an error message. This function only clears loading and never sets it.
 */
package com.example.haliyakbank

import androidx.compose.runtime.MutableState
import com.example.haliyakbank.model.Card
import com.example.haliyakbank.network.ApiClient

internal suspend fun cardTransferSubmit(
    leadId: Int,
    token: String,
    from: Card,
    toDigits: String,
    onSuccess: (txId: Long, amountStr: String, currency: String) -> Unit,
    currency: String,
    onNeed2FA: (() -> Unit)?,
    onDeclined: (() -> Unit)?,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    amount: MutableState<String>,
    serverMsg: MutableState<String>,
    serverIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    try {
        val fn = firstName.value.trim()
        val ln = lastName.value.trim()
        val amt = amount.value

        val resp = ApiClient.transferService.transferCardToCard(
            leadId = leadId,
            token = token,
            fromCardId = from.id,
            toPan = toDigits,
            receiverFirstName = fn,
            receiverLastName = ln,
            amount = amt
        )

        // A 2xx response with no body also lands in the server-error branch, which shows the
        // status code.
        if (resp.isSuccessful && resp.body() != null) {
            val body = resp.body()!!
            val msg = body.message.orEmpty()
            val txId = body.txId
            // A true success flag without txId counts as a failure and uses the message branch.
            if (body.success && txId != null) {
                serverMsg.value = if (msg.isBlank()) "Перевод выполнен" else msg
                serverIsError.value = false
                // Reports the amount that was sent, not an edit made while the request ran.
                onSuccess(txId, amt, currency)
            } else {
                // Case is ignored, so "2FA" or "Declined" also match; any other text, including a
                // blank one, goes to else.
                val normalized = msg.lowercase()
                when {
                    normalized == "2fa" -> {
                        serverMsg.value = "Нужна двухфакторная авторизация"
                        serverIsError.value = true
                        onNeed2FA?.invoke()
                    }
                    normalized == "declined" -> {
                        serverMsg.value = "Перевод отклонён"
                        serverIsError.value = true
                        onDeclined?.invoke()
                    }
                    else -> {
                        serverMsg.value = if (msg.isBlank()) "Перевод не выполнен" else msg
                        serverIsError.value = true
                    }
                }
            }
        } else {
            serverMsg.value = "Ошибка сервера (${resp.code()})"
            serverIsError.value = true
        }
    } catch (e: Exception) {
        serverMsg.value = "Ошибка: ${e.message}"
        serverIsError.value = true
    } finally {
        // This runs on every path, so the button spinner always stops.
        loading.value = false
    }
}
