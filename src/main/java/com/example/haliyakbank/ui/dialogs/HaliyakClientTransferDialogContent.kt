/*
 * Draws a two-step dialog for sending money to another client who is looked up by phone number.
 * HaliyakClientTransferDialogContent draws a scrolling area with the header, any server message
 * and the form for the current step. Below it sits a fixed footer drawn by
 * ClientTransferDialogBody. Both classes read and write the same MutableState holders, which the
 * caller passes in, and the step value decides which form is shown and what the footer buttons do.
 * On PHONE the primary button checks the phone and launches lookUpClientByPhone. On TRANSFER it
 * checks the amount and account and launches submitTransfer, and it raises the loading flag before
 * each launch.
 */
package com.example.haliyakbank.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.haliyakbank.model.Account
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, because every field is either a shared holder or a fixed value from
 * the caller. That lets a fresh instance be built on every recomposition without losing anything.
 * The MutableState values are read inside invoke, so Compose redraws the footer whenever they
 * change.
 */
class ClientTransferDialogBody(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val leadId: Int,
    private val token: String,
    private val onSuccess: (txId: Long, amountStr: String, currency: String) -> Unit,
    private val onDismiss: () -> Unit,

    // state
    private val step: MutableState<Step>,
    private val loading: MutableState<Boolean>,

    private val phoneErr: MutableState<String?>,
    private val serverMsg: MutableState<String?>,
    private val phone: MutableState<String>,
    private val foundClientId: MutableState<Int?>,
    private val foundPhone: MutableState<String?>,
    private val foundFirstName: MutableState<String?>,
    private val foundLastName: MutableState<String?>,
    private val foundToAccountId: MutableState<Int?>,
    private val foundToAccountNumber: MutableState<String?>,
    private val foundToCurrency: MutableState<String?>,
    private val serverIsError: MutableState<Boolean>,
    private val amountErr: MutableState<String?>,
    private val selectedAccount: MutableState<Account?>,
    private val amount: MutableState<String>
) {

    /**
     * Declared as an operator so an instance can be called like a composable function, as in
     * ClientTransferDialogBody(...)().
     */
    @Composable
    operator fun invoke() {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // One branch covers both steps, so the same two buttons are always drawn; only their
            // labels and click actions depend on the step.
            when (step.value) {
                Step.PHONE, Step.TRANSFER -> {
                    // Focus is cleared before the loading check, so the keyboard closes even when
                    // the tap is ignored. This button sets no enabled flag, so the loading check
                    // in onClick is the only thing that stops a second request while one is
                    // running.
                    Button(
                        onClick = {
                            focus.clearFocus(force = false)
                            if (loading.value) return@Button

                            when (step.value) {
                                Step.PHONE -> {
                                    // When validatePhone returns false, nothing is launched and
                                    // loading stays false, so the button can be tapped again at
                                    // once.
                                    if (!validatePhone(phoneErr, serverMsg, phone)) return@Button

                                    // Set on the UI thread before launch. A second tap that
                                    // arrives before the coroutine starts already sees true and
                                    // returns.
                                    loading.value = true

                                    // Runs in the caller's scope, so the request is not tied to
                                    // this short-lived instance. Nothing in this file sets loading
                                    // back to false; the loading holder is handed to
                                    // lookUpClientByPhone together with step and the found*
                                    // holders.
                                    scope.launch {
                                        lookUpClientByPhone(
                                            leadId = leadId,
                                            token = token,
                                            phone = phone,
                                            foundClientId = foundClientId,
                                            foundPhone = foundPhone,
                                            foundFirstName = foundFirstName,
                                            foundLastName = foundLastName,
                                            foundToAccountId = foundToAccountId,
                                            foundToAccountNumber = foundToAccountNumber,
                                            foundToCurrency = foundToCurrency,
                                            step = step,
                                            serverMsg = serverMsg,
                                            serverIsError = serverIsError,
                                            loading = loading
                                        )
                                    }
                                }

                                Step.TRANSFER -> {
                                    // Checks the selected account, the recipient ids and the
                                    // amount text. A false result returns before loading is set,
                                    // so no request starts.
                                    if (!validateTransfer(
                                            amountErr = amountErr,
                                            serverMsg = serverMsg,
                                            foundToAccountId = foundToAccountId,
                                            serverIsError = serverIsError,
                                            selectedAccount = selectedAccount,
                                            foundClientId = foundClientId,
                                            amount = amount
                                        )
                                    ) return@Button

                                    loading.value = true

                                    scope.launch {
                                        // Gets both the typed phone and foundPhone, plus
                                        // onSuccess, which takes the transaction id, the amount
                                        // string and the currency. Loading is handed over in the
                                        // same way as in the lookup.
                                        submitTransfer(
                                            leadId = leadId,
                                            token = token,
                                            onSuccess = onSuccess,
                                            selectedAccount = selectedAccount,
                                            foundClientId = foundClientId,
                                            foundToAccountId = foundToAccountId,
                                            foundPhone = foundPhone,
                                            phone = phone,
                                            amount = amount,
                                            serverMsg = serverMsg,
                                            serverIsError = serverIsError,
                                            loading = loading
                                        )
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF1877F2)
                        )
                    ) {
                        // Gets both the loading and step holders, so its content can differ by
                        // step and while a request runs.
                        ButtonContent(loading, step)
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // Written as a when expression without else, so it has to name every Step
                    // value. A new Step value would need its own label here before the code
                    // compiles.
                    val secondary = when (step.value) {
                        Step.PHONE -> "Отмена"
                        Step.TRANSFER -> "Сменить получателя"
                    }

                    // Blocked twice while loading: once by enabled and once by the early return in
                    // onClick.
                    OutlinedButton(
                        onClick = {
                            if (loading.value) return@OutlinedButton
                            when (step.value) {
                                Step.PHONE -> onDismiss()
                                // Going back to a new recipient resets step to PHONE and clears
                                // the amount, its error and the recipient's id, name and phone.
                                // The typed phone is kept, so the user can edit it.
                                // foundToAccountId, foundToAccountNumber, foundToCurrency and the
                                // selected account are not touched here, and serverIsError is set
                                // to true.
                                Step.TRANSFER -> {
                                    step.value = Step.PHONE
                                    serverMsg.value = null
                                    serverIsError.value = true
                                    amount.value = ""
                                    amountErr.value = null
                                    foundClientId.value = null
                                    foundFirstName.value = null
                                    foundLastName.value = null
                                    foundPhone.value = null
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !loading.value,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        OutlinedButtonContent(secondary)
                    }
                }
            }
        }
    }
}

/**
 * The full dialog body. Its parameters use fully qualified names for the same Compose and
 * coroutine types imported above. scroll, onBack and showSelectorState are used only in this
 * class, and every other holder is passed on to ClientTransferDialogBody.
 */
class HaliyakClientTransferDialogContent(
    private val scroll: androidx.compose.foundation.ScrollState,
    private val onBack: () -> Unit,
    private val focus: androidx.compose.ui.focus.FocusManager,
    private val stepState: androidx.compose.runtime.MutableState<Step>,
    private val serverMsgState: androidx.compose.runtime.MutableState<String?>,
    private val amountErrState: androidx.compose.runtime.MutableState<String?>,
    private val serverIsErrorState: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneState: androidx.compose.runtime.MutableState<String>,
    private val phoneErrState: androidx.compose.runtime.MutableState<String?>,
    private val foundFirstNameState: androidx.compose.runtime.MutableState<String?>,
    private val foundLastNameState: androidx.compose.runtime.MutableState<String?>,
    private val foundPhoneState: androidx.compose.runtime.MutableState<String?>,
    private val showSelectorState: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedAccountState: androidx.compose.runtime.MutableState<Account?>,
    private val amountState: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val leadId: Int,
    private val token: String,
    private val onSuccess: (txId: Long, amountStr: String, currency: String) -> Unit,
    private val onDismiss: () -> Unit,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val foundClientIdState: androidx.compose.runtime.MutableState<Int?>,
    private val foundToAccountIdState: androidx.compose.runtime.MutableState<Int?>,
    private val foundToAccountNumberState: androidx.compose.runtime.MutableState<String?>,
    private val foundToCurrencyState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Splits the dialog into a scrolling part and a footer that stays in place below it.
        Column(Modifier.fillMaxWidth()) {

            // weight(1f, fill = false) lets the scroll area shrink to its content when that is
            // short. When the content is long, the area takes only the height that is left, so the
            // footer stays on screen. padding comes after verticalScroll, so the padding scrolls
            // along with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(scroll)
                    .padding(18.dp)
            ) {
                // Header
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF1877F2),
                                    Color(0xFF60A3FF)
                                )
                            )
                        )
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // On PHONE the arrow leaves the dialog through onBack. On TRANSFER it goes
                        // back one step without closing.
                        IconButton(
                            onClick = {
                                when (stepState.value) {
                                    Step.PHONE -> onBack()

                                    // Clears only the server message and the amount error, so the
                                    // amount, the recipient fields and the selected account keep
                                    // their values. The footer's secondary button clears more than
                                    // this.
                                    Step.TRANSFER -> {
                                        stepState.value = Step.PHONE
                                        serverMsgState.value = null
                                        amountErrState.value = null
                                        focus.clearFocus()
                                    }
                                }
                            }
                        ) {
                            Icon(Icons.Default.ArrowBack, null, tint = Color.White)
                        }

                        Spacer(Modifier.width(8.dp))

                        Column(Modifier.weight(1f)) {
                            Text(
                                "Клиенту Haliyak",
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                            )
                        }

                        // A decorative phone badge with no click handler.
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.18f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Phone, null, tint = Color.White)
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Copied into a local val so the compiler can smart-cast it to non-null. A read of
                // a state property cannot be smart-cast.
                val sMsg = serverMsgState.value
                if (sMsg != null) {
                    // Shown above the form for either step. serverIsError only picks how the
                    // message is styled.
                    MessageBox(sMsg, serverIsErrorState.value)
                    Spacer(Modifier.height(10.dp))
                }

                when (stepState.value) {
                    Step.PHONE -> {
                        val phone = phoneState.value
                        val isPhoneError = phoneErrState.value != null
                        // Each edit stores the result of formatPhoneDigits, not the raw text. It
                        // also clears the phone error and the server message, so an old error
                        // disappears as soon as the user types.
                        OutlinedTextField(
                            value = phone,
                            onValueChange = {
                                phoneState.value = formatPhoneDigits(it)
                                phoneErrState.value = null
                                serverMsgState.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Номер телефона") },
                            placeholder = { Text("Только цифры") },
                            isError = isPhoneError,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true
                        )
                        // The spacer sits inside let, so no gap is left under the field when there
                        // is no error.
                        phoneErrState.value?.let {
                            Spacer(Modifier.height(10.dp)); MessageBox("• $it", isError = true)
                        }
                        Spacer(Modifier.height(12.dp))
                        InfoHintM3(
                            title = "Подсказка",
                            text = "Введите номер телефона клиента Haliyak без «+». Мы покажем имя получателя перед переводом."
                        )
                    }

                    Step.TRANSFER -> {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFFF4F6FA),
                            border = BorderStroke(1.dp, Color(0xFFE6ECF5))
                        ) {
                            // Shows the recipient from the found name and phone holders. These are
                            // filled only through the lookup path, since nothing in this class
                            // writes them.
                            ClientTransferDialogAccountCard(
                                foundFirstNameState = foundFirstNameState,
                                foundLastNameState = foundLastNameState,
                                foundPhoneState = foundPhoneState
                            )
                        }

                        Spacer(Modifier.height(14.dp))

                        Text("Счёт списания", color = Color.Gray, fontSize = 13.sp)
                        Spacer(Modifier.height(6.dp))
                        // Tapping the account row sets showSelectorState to true. This class never
                        // sets it back to false.
                        val selectorModifier = Modifier
                            .fillMaxWidth()
                            .clickable { showSelectorState.value = true }
                        Surface(
                            modifier = selectorModifier,
                            shape = RoundedCornerShape(14.dp),
                            color = Color(0xFFF4F6FA)
                        ) {
                            ClientTransferDialogSelectedAccount(selectedAccountState)
                        }

                        Spacer(Modifier.height(10.dp))
                        // The text is stored after filtering. For example, "1 234,56" becomes "1
                        // 234.56" after the replace and "1234.56" after the filter.
                        val amount = amountState.value
                        val isAmountError = amountErrState.value != null
                        // take(12) caps the length after filtering, so pasting "1234567890123"
                        // stores "123456789012". Every edit also clears the amount error and the
                        // server message.
                        OutlinedTextField(
                            value = amount,
                            onValueChange = {
                                val digits = it
                                    .replace(",", ".")
                                    .filter { ch -> ch.isDigit() || ch == '.' }
                                amountState.value = digits.take(12)
                                amountErrState.value = null
                                serverMsgState.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Сумма") },
                            trailingIcon = {
                                ClientTransferDialogCurrencySuffix(selectedAccountState)
                            },
                            isError = isAmountError,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                        amountErrState.value?.let {
                            Spacer(Modifier.height(10.dp)); MessageBox("• $it", isError = true)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
            }

            // Placed outside the scrolling column, so the buttons never scroll away. The shadow
            // separates the footer from the content above it.
            Surface(
                color = Color.White,
                shadowElevation = 10.dp
            ) {
                // A new instance is built on each recomposition and called at once with the
                // trailing (). It gets the same holder objects, so both classes read and write a
                // single set of state.
                ClientTransferDialogBody(
                    focus = focus,
                    scope = scope,
                    leadId = leadId,
                    token = token,
                    onSuccess = onSuccess,
                    onDismiss = onDismiss,
                    step = stepState,
                    loading = loadingState,
                    phoneErr = phoneErrState,
                    serverMsg = serverMsgState,
                    phone = phoneState,
                    foundClientId = foundClientIdState,
                    foundPhone = foundPhoneState,
                    foundFirstName = foundFirstNameState,
                    foundLastName = foundLastNameState,
                    foundToAccountId = foundToAccountIdState,
                    foundToAccountNumber = foundToAccountNumberState,
                    foundToCurrency = foundToCurrencyState,
                    serverIsError = serverIsErrorState,
                    amountErr = amountErrState,
                    selectedAccount = selectedAccountState,
                    amount = amountState
                )()
            }
        }
    }
}
