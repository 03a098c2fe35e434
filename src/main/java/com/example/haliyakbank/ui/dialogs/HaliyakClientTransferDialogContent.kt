package com.example.haliyakbank.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.haliyakbank.model.Account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. Every MutableState is owned by the caller, so values survive
 * recomposition and can be read after the dialog closes. The dialog walks two steps: PHONE looks
 * up the recipient, and TRANSFER sends money to the recipient that was found.
 */
class HaliyakClientTransferDialogContent(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val leadId: Int,
    private val token: String,
    private val onSuccess: (clientId: Long, targetAccountNumber: String, clientPhone: String) -> Unit,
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

    @Composable
    operator fun invoke() {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The branch covers both Step values, so the whole body is drawn in either step. Only
            // button labels and click actions differ.
            when (step.value) {
                Step.PHONE, Step.TRANSFER -> {
                    // Focus is cleared before the loading check, so the keyboard is hidden even
                    // when a tap is ignored.
                    Button(
                        onClick = {
                            focus.clearFocus(force = false)
                            if (loading.value) return@Button

                            when (step.value) {
                                Step.PHONE -> {
                                    if (!validatePhoneOnly(phoneErr, serverMsg, phone)) return@Button

                                    // Set before launch, so a second tap arriving before the
                                    // coroutine runs is already rejected by the guard above.
                                    loading.value = true

                                    // The lookup receives the step and loading states, so it can
                                    // advance to TRANSFER and report its result through serverMsg
                                    // and serverIsError.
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
                                    // If validation passed without an account selected, this
                                    // throws before any coroutine starts, and loading stays true.
                                    selectedAccount.value!!

                                    scope.launch {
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
                        ButtonContent(loading, step)
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // This is an exhaustive when used as an expression, so adding a Step value
                    // will not compile until it gets a label here.
                    val secondary = when (step.value) {
                        Step.PHONE -> "Отмена"
                        Step.TRANSFER -> "Сменить получателя"
                    }

                    // Disabled while loading, and onClick checks loading too. A tap delivered
                    // before recomposition is therefore still ignored.
                    OutlinedButton(
                        onClick = {
                            if (loading.value) return@OutlinedButton
                            when (step.value) {
                                Step.PHONE -> onDismiss()
                                // Returns to the phone step and drops the found client's name, id
                                // and phone, along with the amount. The typed phone is kept for
                                // editing.
                                Step.TRANSFER -> {
                                    step.value = Step.PHONE
                                    serverMsg.value = null
                                    // Any message shown on the phone step after this defaults to
                                    // error styling.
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
