/*
 * Runs a two-step transfer dialog: the user types a recipient phone, which is checked locally and
 * then looked up on the server, and a found client fills the recipient state and moves the dialog
 * to the amount step, where the amount is checked against the source account's balance and sent.
 * All state sits in MutableState holders created in the dialog composable and passed down, so the
 * helper functions report results by writing into them rather than returning values. The two
 * suspend helpers clear loading in finally but never set it. An account selector opens as a second
 * dialog over the main one, and MessageBox and InfoHintM3 are small presentational pieces.
 */
package com.example.haliyakbank.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.haliyakbank.model.Account
import com.example.haliyakbank.model.FindClientByPhoneRequest
import com.example.haliyakbank.model.HaliyakTransferRequest
import com.example.haliyakbank.network.ApiClient

import java.util.Locale

/**
 * Holds every field of both steps and hands them to the card; onSuccess receives the transaction
 * id, the amount string as typed and the source account's currency.
 */
@Composable
fun HaliyakClientTransferDialog(
    leadId: Int,
    token: String,
    accounts: List<Account>,
    initialAccount: Account? = null,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onSuccess: (Long, String, String) -> Unit,
) {
    // All dialog state lives in remember, so it is kept across recompositions but lost when this
    // composable leaves the composition.
    // The holders themselves go to the card, so what the content writes is what this dialog reads.
    val step = remember { mutableStateOf(Step.PHONE) }

    val showSelector = remember { mutableStateOf(false) }
    // remember has no key, so initialAccount is read only on first composition, and a later
    // different initialAccount does not replace the user's choice.
    val selectedAccount = remember { mutableStateOf<Account?>(initialAccount) }

    // шаг 1
    val phone = remember { mutableStateOf("") }
    // A null value here and in amountErr means there is no field error to show.
    val phoneErr = remember { mutableStateOf<String?>(null) }

    // найденный клиент (получатель)
    val foundClientId = remember { mutableStateOf<Int?>(null) }
    val foundFirstName = remember { mutableStateOf<String?>(null) }
    val foundLastName = remember { mutableStateOf<String?>(null) }
    val foundPhone = remember { mutableStateOf<String?>(null) }
    val foundToAccountId = remember { mutableStateOf<Int?>(null) }
    // Unlike the other found fields these start as empty strings; the lookup also stores an empty
    // string rather than null when the client has no account.
    val foundToAccountNumber = remember { mutableStateOf<String?>("") }
    val foundToCurrency = remember { mutableStateOf<String?>("") }

    // шаг 2
    val amount = remember { mutableStateOf("") }
    val amountErr = remember { mutableStateOf<String?>(null) }

    // сервер
    val serverMsg = remember { mutableStateOf<String?>(null) }
    // Defaults to true, and every path that shows a server message sets it explicitly; only a
    // successful transfer sets it to false.
    val serverIsError = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(false) }

    val focus = LocalFocusManager.current
    // The scope is tied to this composable, so lookups and transfers launched on it are cancelled
    // when the dialog leaves the composition.
    val scope = rememberCoroutineScope()

    Dialog(onDismissRequest = onDismiss) {
        // The call returns a function, which is invoked immediately with no arguments.
        HaliyakClientTransferDialogCard(
            onBack = onBack,
            focus = focus,
            step = step,
            serverMsg = serverMsg,
            amountErr = amountErr,
            serverIsError = serverIsError,
            phone = phone,
            phoneErr = phoneErr,
            foundFirstName = foundFirstName,
            foundLastName = foundLastName,
            foundPhone = foundPhone,
            showSelector = showSelector,
            selectedAccount = selectedAccount,
            amount = amount,
            scope = scope,
            leadId = leadId,
            token = token,
            onSuccess = onSuccess,
            onDismiss = onDismiss,
            loading = loading,
            foundClientId = foundClientId,
            foundToAccountId = foundToAccountId,
            foundToAccountNumber = foundToAccountNumber,
            foundToCurrency = foundToCurrency
        )()
    }

    // Choosing an account also clears serverMsg and amountErr, since those may describe a check
    // made against the previously selected balance.
    if (showSelector.value) {
        AccountSelectorDialog(
            accounts = accounts,
            selected = selectedAccount.value,
            onSelect = {
                selectedAccount.value = it
                showSelector.value = false
                serverMsg.value = null
                amountErr.value = null
            },
            onDismiss = { showSelector.value = false }
        )
    }
}

// The two steps of the dialog: look the recipient up by phone, then send the money.
enum class Step { PHONE, TRANSFER }

/**
 * Keeps only digits and caps them at 15, e.g. "+7 (912) 345-67-89" becomes "79123456789".
 */
fun formatPhoneDigits(input: String): String =
    input.filter { it.isDigit() }.take(15)

/**
 * Falls back to "USD" when no account is selected or it has no currency.
 */
fun currencyOfSelected(selectedAccount: MutableState<Account?>): String =
    selectedAccount.value?.currency ?: "USD"

// Balance of the selected account with spaces as thousands separators
fun balanceTextOfSelected(selectedAccount: MutableState<Account?>): String {
    // A missing balance counts as 0.0. Formatting uses US grouping and then swaps commas for
    // spaces, so 1234567.5 becomes "1 234 567.50".
    val bal = try { selectedAccount.value?.balance ?: 0.0 } catch (e: Exception) { 0.0 }
    return String.format(Locale.US, "%,.2f", bal).replace(",", " ")
}

/**
 * Clears both messages first, then counts digits only, so formatting characters are ignored: 9
 * digits fail, 10 to 15 pass, 16 fail. Only phoneErr is set on failure.
 */
fun validatePhone(
    phoneErr: MutableState<String?>,
    serverMsg: MutableState<String?>,
    phone: MutableState<String>
): Boolean {
    phoneErr.value = null; serverMsg.value = null
    val p = phone.value.trim().filter { it.isDigit() }
    if (p.length !in 10..15) {
        phoneErr.value = "Телефон: 10–15 цифр"
        return false
    }
    return true
}

/**
 * Sends the digits-only phone. Failure paths write serverMsg and return without touching the found
 * fields; success fills them and switches the step.
 */
suspend fun lookUpClientByPhone(
    leadId: Int,
    token: String,
    phone: MutableState<String>,
    foundClientId: MutableState<Int?>,
    foundPhone: MutableState<String?>,
    foundFirstName: MutableState<String?>,
    foundLastName: MutableState<String?>,
    foundToAccountId: MutableState<Int?>,
    foundToAccountNumber: MutableState<String?>,
    foundToCurrency: MutableState<String?>,
    step: MutableState<Step>,
    serverMsg: MutableState<String?>,
    serverIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    try {
        val resp = ApiClient.haliyakTransferService.findClientByPhone(
            FindClientByPhoneRequest(leadId, token, phone.value.filter { it.isDigit() })
        )
        // A non-2xx status or an empty body both end here, with the HTTP code in the message.
        if (!resp.isSuccessful || resp.body() == null) {
            serverMsg.value = "Ошибка сервера (${resp.code()})"
            serverIsError.value = true
            return
        }
        val body = resp.body()!!
        // A reply that is well-formed but has success false or no client is reported as client not
        // found.
        if (!body.success || body.client == null) {
            serverMsg.value = "Клиент не найден"
            serverIsError.value = true
            return
        }

        val c = body.client!!
        foundClientId.value = c.id
        // Prefers the phone the server returned and falls back to the digits the user typed.
        foundPhone.value = c.phone ?: phone.value.filter { it.isDigit() }
        foundFirstName.value = c.firstName.orEmpty()
        foundLastName.value = c.lastName.orEmpty()

        // A client with no account leaves foundToAccountId null, which validateTransfer rejects
        // before any transfer is sent.
        foundToAccountId.value = c.account?.id
        foundToAccountNumber.value = c.account?.accountNumber.orEmpty()
        foundToCurrency.value = c.account?.currency.orEmpty()

        // The step changes only after every found field has been written.
        step.value = Step.TRANSFER
        serverMsg.value = null
    } catch (e: Exception) {
        serverMsg.value = "Ошибка: ${e.message}"
        serverIsError.value = true
    } finally {
        // Loading is cleared on every exit, the early returns and exceptions included.
        loading.value = false
    }
}

/**
 * Checks run in a fixed order and stop at the first failure: recipient account, source account,
 * recipient client, amount, balance. The first three report through serverMsg; amount problems go
 * to amountErr.
 */
fun validateTransfer(
    amountErr: MutableState<String?>,
    serverMsg: MutableState<String?>,
    foundToAccountId: MutableState<Int?>,
    serverIsError: MutableState<Boolean>,
    selectedAccount: MutableState<Account?>,
    foundClientId: MutableState<Int?>,
    amount: MutableState<String>
): Boolean {
    amountErr.value = null; serverMsg.value = null
    if (foundToAccountId.value == null) {
        serverMsg.value = "Не удалось определить счёт получателя"
        serverIsError.value = true
        return false
    }
    if (selectedAccount.value == null) {
        serverMsg.value = "Выберите счёт списания"
        serverIsError.value = true
        return false
    }
    if (foundClientId.value == null) {
        serverMsg.value = "Сначала найдите получателя по телефону"
        serverIsError.value = true
        return false
    }
    // Parsing needs a dot decimal, so "1,5" is rejected like "abc"; "0" and negative values fail
    // the next test.
    val amt = amount.value.toDoubleOrNull()
    if (amt == null || amt <= 0) {
        amountErr.value = "Введите корректную сумму"
        return false
    }
    val bal = try { selectedAccount.value?.balance ?: 0.0 } catch (e: Exception) { 0.0 }
    // An amount equal to the balance passes; with a balance of 50.0, "50.01" fails.
    if (amt > bal) {
        amountErr.value = "Недостаточно средств на счёте"
        return false
    }
    return true
}

// Sends the transfer to the client found by phone. Like cardTransferSubmit, a success needs a
// txId, and loading is cleared on every exit.
suspend fun submitTransfer(
    leadId: Int,
    token: String,
    onSuccess: (txId: Long, amountStr: String, currency: String) -> Unit,
    selectedAccount: MutableState<Account?>,
    foundClientId: MutableState<Int?>,
    foundToAccountId: MutableState<Int?>,
    foundPhone: MutableState<String?>,
    phone: MutableState<String>,
    amount: MutableState<String>,
    serverMsg: MutableState<String?>,
    serverIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    try {
        // The raw string is both sent and passed to onSuccess, so the two always match.
        val amt = amount.value
        // The recipient is named by the phone the server found; the request carries no names here.
        val resp = ApiClient.haliyakTransferService.transferToClient(
            HaliyakTransferRequest(
                user_id = leadId,
                token = token,
                from_account_id = selectedAccount.value!!.id,
                phone = foundPhone.value ?: phone.value.filter { it.isDigit() },
                first_name = "",
                last_name = "",
                amount = amt
            )
        )
        if (resp.isSuccessful && resp.body() != null) {
            val body = resp.body()!!
            val msg = body.message.orEmpty()
            val txId = body.txId
            // Success needs both the flag and a txId; a success flag without a txId is reported as
            // failed. A blank server message is replaced by a default text.
            if (body.success && txId != null) {
                serverMsg.value = if (msg.isBlank()) "Перевод выполнен" else msg
                serverIsError.value = false
                // The reported currency is the source account's, or "USD" when it has none.
                onSuccess(txId, amt, currencyOfSelected(selectedAccount))
            } else {
                serverMsg.value = if (msg.isBlank()) "Перевод не выполнен" else msg
                serverIsError.value = true
            }
        } else {
            serverMsg.value = "Ошибка сервера (${resp.code()})"
            serverIsError.value = true
        }
    } catch (e: Exception) {
        serverMsg.value = "Ошибка: ${e.message}"
        serverIsError.value = true
    } finally {
        loading.value = false
    }
}

/**
 * Wraps the selector content in a full-width white rounded surface inside its own Dialog.
 */
@Composable
fun AccountSelectorDialog(
    accounts: List<Account>,
    selected: Account?,
    onSelect: (Account) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            AccountSelectorContent(accounts, selected, onSelect, onDismiss)
        }
    }
}

/**
 * One flag picks the background, border and icon; the border color is reused as the icon tint.
 */
@Composable
internal fun MessageBox(text: String, isError: Boolean) {
    val bg = if (isError) Color(0xFFFFF1F1) else Color(0xFFF1F7FF)
    val border = if (isError) Color(0xFFFF5A5A) else Color(0xFF4C8DFF)
    val icon = if (isError) Icons.Filled.ErrorOutline else Icons.Filled.Info

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description leaves the icon out of accessibility services.
        Icon(icon, null, tint = border)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Color(0xFF111827), fontSize = 13.sp)
    }
}

/**
 * Shows a card with a fixed card icon, a bold title and a smaller grey text. Elevation is zero, so
 * the outline comes from the border alone.
 */
@Composable
internal fun InfoHintM3(title: String, text: String) {
    val shape = RoundedCornerShape(14.dp)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFFE5E7EB), shape),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF9FAFB)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon's backdrop uses the icon's own blue at ten percent opacity.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF1877F2).copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.CreditCard,
                    contentDescription = null,
                    tint = Color(0xFF1877F2)
                )
            }

            Spacer(Modifier.width(12.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    title,
                    color = Color(0xFF111827),
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text,
                    color = Color(0xFF6B7280),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
