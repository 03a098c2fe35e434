/*
 * Holds the entry activity and its two screens: a sign-in gate, and a home screen that lists
 * accounts and cards and opens the two transfer dialogs. The signed-in AuthResponse held by
 * BankApp is the only source of what the home screen shows. A finished transfer reloads that
 * response from the server and replaces it through onReload. Which dialog is open is kept as state
 * in HomeScreen, so opening or closing one is just a write to those variables.
 */
package com.example.haliyakbank

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.haliyakbank.model.AuthResponse
import com.example.haliyakbank.model.Card
import com.example.haliyakbank.network.ApiClient
import com.example.haliyakbank.ui.dialogs.HaliyakClientTransferDialog
import com.example.haliyakbank.ui.theme.LoginForm
import kotlinx.coroutines.launch
import retrofit2.Response
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose content replaces a view layout. MaterialTheme supplies the color scheme and type
        // styles that HomeScreen reads.
        setContent {
            MaterialTheme {
                BankApp()
            }
        }
    }
}

/**
 * The login form until the server signs the user in, then the home screen.
 */
@Composable
private fun BankApp() {
    // Held with remember, so these survive recompositions but not recreation of the activity, for
    // example on rotation. After that the login form shows again with empty fields.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var user by remember { mutableStateOf<AuthResponse?>(null) }
    val scope = rememberCoroutineScope()

    // Sign-in and registration answer alike, with the user, the token, the accounts and the cards.
    fun signIn(call: suspend () -> Response<AuthResponse>) {
        // Set before the launch so LoginForm shows the busy state at once. The old error is
        // cleared so it does not linger during the new attempt.
        isLoading = true
        errorMessage = null
        scope.launch {
            try {
                val resp = call()
                val body = resp.body()
                // Both the HTTP status and the body's own flag must report success. A 200 answer
                // whose body has success false shows the server's message instead.
                if (resp.isSuccessful && body?.success == true) {
                    user = body
                } else {
                    // Retrofit gives no parsed body for an error status, so a 500 answer shows
                    // "Ошибка сервера (500)".
                    errorMessage = body?.message ?: "Ошибка сервера (${resp.code()})"
                }
            } catch (e: Exception) {
                errorMessage = "Ошибка: ${e.message}"
            } finally {
                // Placed in finally so that every outcome, thrown or not, makes the form usable
                // again.
                isLoading = false
            }
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast after the null check.
    val current = user
    if (current == null) {
        LoginForm(
            email = email,
            password = password,
            isLoading = isLoading,
            errorMessage = errorMessage,
            onEmailChange = { email = it },
            onPasswordChange = { password = it },
            onLoginClick = {
                signIn { ApiClient.authService.login(mapOf("email" to email, "password" to password)) }
            },
            onRegisterClick = {
                signIn { ApiClient.authService.register(mapOf("email" to email, "password" to password)) }
            }
        )
    } else {
        // onReload swaps in the whole response, so new balances, cards and token all take effect
        // together.
        HomeScreen(current, onReload = { user = it })
    }
}

@Composable
private fun HomeScreen(user: AuthResponse, onReload: (AuthResponse) -> Unit) {
    // The Haliyak dialog opens on a flag. The card dialog opens on the chosen card, and null means
    // closed.
    var showHaliyakTransfer by remember { mutableStateOf(false) }
    var cardToTransferFrom by remember { mutableStateOf<Card?>(null) }
    var lastTxId by remember { mutableStateOf<Long?>(null) }
    val scope = rememberCoroutineScope()

    // A finished transfer closes its dialog, shows the txId and reloads what the user holds.
    val onTransferSuccess: (Long, String, String) -> Unit = { txId, _, _ ->
        showHaliyakTransfer = false
        cardToTransferFrom = null
        lastTxId = txId
        scope.launch {
            // runCatching swallows network errors. A null body or success false keeps the current
            // data, and only a successful answer replaces the user. The launch uses HomeScreen's
            // scope, which outlives the dialog that was just closed.
            runCatching { ApiClient.authService.accounts(user.userId, user.token).body() }
                .getOrNull()?.takeIf { it.success }?.let(onReload)
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Stays visible until the next transfer replaces it or HomeScreen leaves composition.
            lastTxId?.let { Text("Перевод выполнен, № $it", color = MaterialTheme.colorScheme.primary) }
            Text("Счета", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            user.accounts.forEach {
                // Locale.US keeps a dot as the decimal separator on any device, so 2300.0 prints
                // as "2300.00".
                Text("${it.accountNumber}   ${String.format(Locale.US, "%.2f", it.balance)} ${it.currency}")
            }
            Button(onClick = { showHaliyakTransfer = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Клиенту Haliyak")
            }
            Text("Карты", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Tapping a card row opens CardTransferDialog for that card. clickable comes before
            // padding, so the padded area responds too.
            user.cards.forEach { card ->
                Text(
                    "${card.number}   ${card.currency}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { cardToTransferFrom = card }
                        .padding(vertical = 8.dp)
                )
            }
        }
    }

    // Dialogs draw in their own windows, so placing them after the Surface does not change the
    // layout.
    if (showHaliyakTransfer) {
        // initialAccount is null when the user has no accounts. Back and dismiss both simply close
        // the dialog.
        HaliyakClientTransferDialog(
            leadId = user.userId,
            token = user.token,
            accounts = user.accounts,
            initialAccount = user.accounts.firstOrNull(),
            onBack = { showHaliyakTransfer = false },
            onDismiss = { showHaliyakTransfer = false },
            onSuccess = onTransferSuccess
        )
    }
    cardToTransferFrom?.let {
        CardTransferDialog(
            leadId = user.userId,
            token = user.token,
            from = it,
            onDismiss = { cardToTransferFrom = null },
            onSuccess = onTransferSuccess
        )
    }
}
