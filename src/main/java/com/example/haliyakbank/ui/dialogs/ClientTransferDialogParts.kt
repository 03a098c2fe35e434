/*
 * Draws parts of the transfer-to-client dialog: button labels, the debit account picker, the found
 * recipient and the selected account. Most take MutableState holders rather than plain values.
 * They read .value during composition, so they redraw whenever the owning dialog writes those
 * holders. None of them writes state; choices go back only through the onSelect and onDismiss
 * lambdas.
 */
package com.example.haliyakbank.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.haliyakbank.model.Account

/**
 * The main button's label, by step; the spinner and gap are added only while loading.
 */
@Composable
internal fun RowScope.ButtonContent(loading: MutableState<Boolean>, step: MutableState<Step>) {
    if (loading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(10.dp))
    }
    // Used as an expression without an else branch, so the compiler requires these two cases to
    // cover every Step value.
    val label = when (step.value) {
        Step.PHONE -> "Найти получателя"
        Step.TRANSFER -> "Перевести"
    }
    Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
}

/**
 * Label for a secondary button: plain text in a fixed color, with no loading state.
 */
@Composable
internal fun OutlinedButtonContent(text: String) {
    Text(text, color = Color(0xFF1877F2))
}

/**
 * The user's accounts with their balances; the selected one is tinted.
 */
@Composable
internal fun AccountSelectorContent(
    accounts: List<Account>,
    selected: Account?,
    onSelect: (Account) -> Unit,
    onDismiss: () -> Unit
) {
    Column(Modifier.padding(18.dp)) {
        Text("Счёт списания", color = Color(0xFF111827), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        accounts.forEach { account ->
            val balance = String.format(java.util.Locale.US, "%,.2f", account.balance).replace(",", " ")
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(if (account.id == selected?.id) Color(0xFFE8F0FE) else Color.White)
                    .clickable { onSelect(account) }
                    .padding(12.dp)
            ) {
                Text(account.accountNumber, color = Color(0xFF111827))
                Text("$balance ${account.currency}", color = Color.Gray, fontSize = 13.sp)
            }
        }
        // Cancel only calls onDismiss. Picking an account calls onSelect alone, and closing
        // afterwards is left to the caller.
        TextButton(onClick = onDismiss) { Text("Отмена") }
    }
}

@Composable
internal fun ClientTransferDialogAccountCard(
    foundFirstNameState: MutableState<String?>,
    foundLastNameState: MutableState<String?>,
    foundPhoneState: MutableState<String?>
) {
    Column(Modifier.padding(14.dp)) {
        Text("Получатель", color = Color.Gray, fontSize = 13.sp)
        // trim removes the stray space when one part is missing, so a first name "A" with no last
        // name shows as "A".
        Text(
            "${foundFirstNameState.value.orEmpty()} ${foundLastNameState.value.orEmpty()}".trim(),
            color = Color(0xFF111827),
            fontWeight = FontWeight.SemiBold
        )
        Text(foundPhoneState.value.orEmpty(), color = Color.Gray, fontSize = 13.sp)
    }
}

@Composable
internal fun ClientTransferDialogSelectedAccount(selectedAccountState: MutableState<Account?>) {
    Column(Modifier.padding(14.dp)) {
        // With no account selected, a prompt to choose one shows in its place.
        Text(selectedAccountState.value?.accountNumber ?: "Выберите счёт", color = Color(0xFF111827))
        Text(
            "${balanceTextOfSelected(selectedAccountState)} ${currencyOfSelected(selectedAccountState)}",
            color = Color.Gray,
            fontSize = 13.sp
        )
    }
}

@Composable
internal fun ClientTransferDialogCurrencySuffix(selectedAccountState: MutableState<Account?>) {
    // Uses the same currencyOfSelected helper as the selected-account line, so the amount suffix
    // and that line always agree.
    Text(currencyOfSelected(selectedAccountState), color = Color.Gray)
}
