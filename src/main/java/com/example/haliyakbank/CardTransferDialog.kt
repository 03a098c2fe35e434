/*
 * Shows a dialog that sends money from one chosen card to another card, given the card number. It
 * keeps the form fields and the server's feedback in remembered state. Its button starts
 * cardTransferSubmit in a coroutine that belongs to the dialog. The same state objects are passed
 * down, so the function's writes to serverMsg, serverIsError and loading redraw the message box
 * and the button. Success is reported only through onSuccess. Closing is left to the caller, which
 * removes the dialog from composition.
 */
package com.example.haliyakbank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.haliyakbank.model.Card
import com.example.haliyakbank.ui.dialogs.MessageBox
import kotlinx.coroutines.launch

/**
 * Card-to-card transfer from one of the user's cards. The state holders are the ones that
 * cardTransferSubmit writes, so its message, error flag and loading show here.
 */
@Composable
fun CardTransferDialog(
    leadId: Int,
    token: String,
    from: Card,
    onDismiss: () -> Unit,
    onSuccess: (txId: Long, amountStr: String, currency: String) -> Unit
) {
    // remember keeps these values across recompositions only while the dialog is in composition.
    // Once the caller drops it, reopening starts again with empty fields.
    val toPan = remember { mutableStateOf("") }
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val serverMsg = remember { mutableStateOf("") }
    // Starts as true, but it matters only once serverMsg is non-blank, because the message box
    // stays hidden until then.
    val serverIsError = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(false) }
    // Tied to this dialog: leaving composition, for example on dismiss, cancels a transfer that is
    // still in flight.
    val scope = rememberCoroutineScope()

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Перевод с карты на карту", color = Color(0xFF111827), fontWeight = FontWeight.SemiBold)
                Text("С карты ${from.number} · ${from.currency}", color = Color.Gray)
                if (serverMsg.value.isNotBlank()) {
                    MessageBox(serverMsg.value, serverIsError.value)
                }
                // Non-digits are dropped as the user types, so pasting "1234 5678-90" stores
                // "1234567890".
                OutlinedTextField(
                    value = toPan.value,
                    onValueChange = { toPan.value = it.filter { ch -> ch.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Номер карты получателя") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                OutlinedTextField(
                    value = firstName.value,
                    onValueChange = { firstName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Имя получателя") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = lastName.value,
                    onValueChange = { lastName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Фамилия получателя") },
                    singleLine = true
                )
                // The amount is stored as entered and handed on as its state holder. The suffix
                // shows the source card's currency, the only one this dialog offers.
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Сумма") },
                    trailingIcon = { Text(from.currency, color = Color.Gray) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // loading is set before the coroutine starts, so the next recomposition disables
                // the button while the request runs. cardTransferSubmit clears it again when it
                // finishes, as its tests check.
                Button(
                    onClick = {
                        loading.value = true
                        scope.launch {
                            // currency repeats from.currency. The name and amount go as state
                            // holders, so the function reads their current values. onNeed2FA and
                            // onDeclined are null, so the dialog attaches no callbacks of its own
                            // to those outcomes.
                            cardTransferSubmit(
                                leadId = leadId,
                                token = token,
                                from = from,
                                toDigits = toPan.value,
                                onSuccess = onSuccess,
                                currency = from.currency,
                                onNeed2FA = null,
                                onDeclined = null,
                                firstName = firstName,
                                lastName = lastName,
                                amount = amount,
                                serverMsg = serverMsg,
                                serverIsError = serverIsError,
                                loading = loading
                            )
                        }
                    },
                    enabled = !loading.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1877F2))
                ) {
                    CardTransferButtonContent(loading)
                }
            }
        }
    }
}
