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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.example.haliyakbank.network.ApiClient

import java.util.Locale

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
    var step by remember { mutableStateOf(Step.PHONE) }

    var showSelector by remember { mutableStateOf(false) }
    // initialAccount only seeds the state. Because remember has no key, a later change to the
    // parameter does not reset the selection.
    var selectedAccount by remember { mutableStateOf<Account?>(initialAccount) }

    // шаг 1
    var phone by remember { mutableStateOf("") }
    var phoneErr by remember { mutableStateOf<String?>(null) }

    // найденный клиент (получатель)
    var foundClientId by remember { mutableStateOf<Int?>(null) }
    var foundFirstName by remember { mutableStateOf<String?>(null) }
    var foundLastName by remember { mutableStateOf<String?>(null) }
    var foundPhone by remember { mutableStateOf<String?>(null) }
    var foundToAccountId by remember { mutableStateOf<Int?>(null) }
    var foundToAccountNumber by remember { mutableStateOf("") }
    var foundToCurrency by remember { mutableStateOf("") }

    // шаг 2
    var amount by remember { mutableStateOf("") }
    var amountErr by remember { mutableStateOf<String?>(null) }

    // сервер
    var serverMsg by remember { mutableStateOf<String?>(null) }
    var serverIsError by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(false) }

    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // Keeps at most 15 digits, matching the upper bound used in phone validation.
    fun formatPhoneDigits(input: String): String =
        input.filter { it.isDigit() }.take(15)

    // Falls back to "USD" when no source account is selected.
    fun currencyOfSelected(): String =
        selectedAccount?.currency ?: "USD"

    // Balance of the selected account with spaces as thousands separators
    fun balanceTextOfSelected(): String {
        val cur = currencyOfSelected()
        val bal = try { selectedAccount?.balance ?: 0.0 } catch (e: Exception) { 0.0 }
        // Locale.US fixes the grouping comma and decimal point, so the replace touches only
        // separators: 1234567.5 becomes "1,234,567.50", then "1 234 567.50".
        return String.format(Locale.US, "%,.2f", bal).replace(",", " ")
    }

    fun validatePhone(): Boolean {
        // Errors are cleared first so that a stale message from an earlier attempt does not stay
        // visible after a passing check.
        phoneErr = null; serverMsg = null
        val p = phone.trim().filter { it.isDigit() }
        // Only digits count, so "+7 (900) 123-45-67" has 11 digits and passes. Spaces, brackets
        // and the plus sign never affect the length.
        if (p.length !in 10..15) {
            phoneErr = "Телефон: 10–15 цифр"
            return false
        }
        return true
    }

    fun validatePhoneOnly(): Boolean {
        phoneErr = null; serverMsg = null
        val p = phone.trim().filter { it.isDigit() }
        if (p.length !in 10..15) { phoneErr = "Телефон: 10–15 цифр"; return false }
        return true
    }

    suspend fun findClient() {
        val resp = ApiClient.haliyakTransferService.findClientByPhone(
            FindClientByPhoneRequest(leadId, token, phone.filter { it.isDigit() })
        )
        // A non-2xx reply or an empty body shows the HTTP code. The found fields are left
        // untouched and the step stays at PHONE.
        if (!resp.isSuccessful || resp.body() == null) {
            serverMsg = "Ошибка сервера (${resp.code()})"
            serverIsError = true
            return
        }
        val body = resp.body()!!
        // A reply with success false or no client counts as "not found", and the dialog stays on
        // the phone step.
        if (!body.success || body.client == null) {
            serverMsg = "Клиент не найден"
            serverIsError = true
            return
        }

        val c = body.client!!
        foundClientId = c.id
        // If the server omits the phone, the digits the user typed are shown instead.
        foundPhone = c.phone ?: phone.filter { it.isDigit() }
        foundFirstName = c.firstName.orEmpty()
        foundLastName = c.lastName.orEmpty()

        // The recipient may have no account. The id then stays null, which later blocks
        // validateTransfer, while the number and currency become empty strings.
        foundToAccountId = c.account?.id
        foundToAccountNumber = c.account?.accountNumber.orEmpty()
        foundToCurrency = c.account?.currency.orEmpty()

        // The step advances only after every found field is assigned, so the transfer step never
        // renders half-filled recipient data.
        step = Step.TRANSFER
        serverMsg = null
    }

    // Checks run in a fixed order and report only the first failure. Account and recipient
    // problems go to serverMsg, amount problems go to amountErr.
    fun validateTransfer(): Boolean {
        amountErr = null; serverMsg = null
        if (foundToAccountId == null) {
            serverMsg = "Не удалось определить счёт получателя"
            serverIsError = true
            return false
        }
        if (selectedAccount == null) {
            serverMsg = "Выберите счёт списания"
            serverIsError = true
            return false
        }
        if (foundClientId == null) {
            serverMsg = "Сначала найдите получателя по телефону"
            serverIsError = true
            return false
        }
        // A comma decimal such as "1,5" parses to null and is rejected, as are zero and negative
        // amounts.
        val amt = amount.toDoubleOrNull()
        if (amt == null || amt <= 0) {
            amountErr = "Введите корректную сумму"
            return false
        }
        val bal = try { selectedAccount?.balance ?: 0.0 } catch (e: Exception) { 0.0 }
        // An amount equal to the balance is allowed; only a strictly larger amount is refused.
        if (amt > bal) {
            amountErr = "Недостаточно средств на счёте"
            return false
        }
        return true
    }

    Dialog(onDismissRequest = onDismiss) {
        HaliyakClientTransferDialogContent(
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
        )
    }

    // The selector is shown as a separate dialog. Picking an account clears messages, because the
    // balance check depends on which account is selected.
    if (showSelector) {
        AccountSelectorDialog(
            accounts = accounts,
            selected = selectedAccount,
            onSelect = {
                selectedAccount = it
                showSelector = false
                serverMsg = null
                amountErr = null
            },
            onDismiss = { showSelector = false }
        )
    }
}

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

@Composable
private fun MessageBox(text: String, isError: Boolean) {
    // isError switches both the palette and the icon, and the border colour is reused to tint the
    // icon.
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
        Icon(icon, null, tint = border)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Color(0xFF111827), fontSize = 13.sp)
    }
}

@Composable
private fun InfoHintM3(title: String, text: String) {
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
