/*
 * Renders the client transfer dialog inside a full-width card with horizontal margins and
 * keyboard-inset padding. The class only carries the dialog's shared MutableState holders,
 * callbacks, coroutine scope, lead id and token. Each is forwarded unchanged to
 * HaliyakClientTransferDialogContent, which is built and invoked inside the card. Callers render
 * it by calling the instance as a function from composition.
 */
package com.example.haliyakbank.ui.dialogs

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.haliyakbank.model.Account
import kotlinx.coroutines.CoroutineScope

// White rounded card that hosts the scrollable transfer dialog content.
internal class HaliyakClientTransferDialogCard(
    private val onBack: () -> Unit,
    private val focus: FocusManager,
    private val step: MutableState<Step>,
    private val serverMsg: MutableState<String?>,
    private val amountErr: MutableState<String?>,
    private val serverIsError: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val phoneErr: MutableState<String?>,
    private val foundFirstName: MutableState<String?>,
    private val foundLastName: MutableState<String?>,
    private val foundPhone: MutableState<String?>,
    private val showSelector: MutableState<Boolean>,
    private val selectedAccount: MutableState<Account?>,
    private val amount: MutableState<String>,
    private val scope: CoroutineScope,
    private val leadId: Int,
    private val token: String,
    private val onSuccess: (Long, String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val foundClientId: MutableState<Int?>,
    private val foundToAccountId: MutableState<Int?>,
    private val foundToAccountNumber: MutableState<String?>,
    private val foundToCurrency: MutableState<String?>,
) {

    /**
     * As an operator invoke, the instance is drawn with card() syntax, and it must be called from
     * a composable context.
     */
    @Composable
    operator fun invoke() {
        // The scroll state is remembered here and starts at the top, so it survives recompositions
        // of this card and is handed down to the content.
        val scroll = rememberScrollState(0)
        // imePadding comes after the horizontal padding, so the card shrinks by the on-screen
        // keyboard's height and its fields stay visible.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .imePadding(),
            shape = RoundedCornerShape(20.dp), color = Color.White
        ) {
            // Arguments are positional, so their order must match the content's parameters
            // exactly. The trailing () emits its UI, and a fresh content object is built on each
            // recomposition, while state persists in the shared holders.
            HaliyakClientTransferDialogContent(
                scroll,
                onBack,
                focus,
                step,
                serverMsg,
                amountErr,
                serverIsError,
                phone,
                phoneErr,
                foundFirstName,
                foundLastName,
                foundPhone,
                showSelector,
                selectedAccount,
                amount,
                scope,
                leadId,
                token,
                onSuccess,
                onDismiss,
                loading,
                foundClientId,
                foundToAccountId,
                foundToAccountNumber,
                foundToCurrency
            )()
        }
    }
}
