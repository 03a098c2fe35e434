/*
 * Draws the login screen as a card over a gradient and background image, and runs a three-step
 * password reset in dialogs shown on top of it. The login fields, button and register link are
 * stateless: their values and the loading and error flags come from the caller, and every edit or
 * click goes back through the callbacks. The reset flow keeps its own remembered state. Each
 * dialog's confirm sets a shared loading flag, clears a shared error and launches a helper on the
 * IO dispatcher with the state holders, while the three show flags decide which dialog is visible.
 * ModernDialogAdaptive, ModernFieldAdaptive and ErrorPillAdaptive give every step the same look.
 */
package com.example.haliyakbank.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.haliyakbank.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * LoginForm never changes email, password, isLoading or errorMessage itself, so the caller must
 * feed new values back after onEmailChange and onPasswordChange or typed text will not appear.
 * Only showPassword and the recovery state live here. They are held with remember, so they survive
 * recomposition but reset when the form leaves composition.
 */
@Composable
fun LoginForm(
    email: String,
    password: String,
    isLoading: Boolean,
    errorMessage: String?,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit
) {
    // The context is read here, during composition, because the onConfirm lambdas run outside it.
    // Only the save step receives it.
    val context = LocalContext.current
    // The same accent colour is written again in ModernDialogAdaptive and as the cursor colour in
    // ModernFieldAdaptive, so all three must be changed together to keep the look consistent.
    val accent = Color(0xFF6D5EF6)

    // Toggled by the eye icon, this flag picks both the icon and whether the password field masks
    // its text.
    var showPassword by remember { mutableStateOf(false) }
    // Each recovery value is kept as a holder plus a delegated var. The var is used for reads and
    // writes in this composable, while the holder itself is handed to the helpers so their writes
    // cause recomposition here.
    val showForgotPasswordDialogState = remember { mutableStateOf(false) }
    var showForgotPasswordDialog by showForgotPasswordDialogState
    val showCodeDialogState = remember { mutableStateOf(false) }
    var showCodeDialog by showCodeDialogState
    val showNewPasswordDialogState = remember { mutableStateOf(false) }
    var showNewPasswordDialog by showNewPasswordDialogState
    // recoveryEmail, recoveryCode and newPassword are not cleared when a dialog is dismissed, so
    // reopening the flow shows what was typed before.
    val recoveryEmailState = remember { mutableStateOf("") }
    var recoveryEmail by recoveryEmailState
    val recoveryCodeState = remember { mutableStateOf("") }
    var recoveryCode by recoveryCodeState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    // One error slot serves every step. Each confirm clears it before starting a request,
    // otherwise a message from the previous step would appear in the next dialog.
    // Blank means no error, as the coroutines write a non-null text.
    val recoveryErrorState = remember { mutableStateOf("") }
    var recoveryError by recoveryErrorState
    // This flag is shared by all three dialogs. Each onConfirm sets it to true before the launch,
    // which disables the confirm button and blocks dismissing, and the helpers get the holder so
    // they can set it back.
    val recoveryIsLoadingState = remember { mutableStateOf(false) }
    var recoveryIsLoading by recoveryIsLoadingState
    // Recovery requests end with this form, so none writes to a screen that is gone.
    val recoveryScope = rememberCoroutineScope()

    val cs = MaterialTheme.colorScheme
    // Dark mode decides the lower gradient colour, the background image's opacity and, in
    // ModernFieldAdaptive, the field fill.
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    val bgTop = cs.background
    // The gradient runs from the theme background at the top to surfaceVariant in dark mode, or to
    // a fixed light tint otherwise.
    val bgBottom = if (isDark) cs.surfaceVariant else Color(0xFFEDEBFF)

    // Children of the Box are drawn in order, so the gradient is at the bottom, the image over it,
    // and the card on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgTop, bgBottom))),
        contentAlignment = Alignment.TopStart
    ) {
        // The image is decorative, so it has no content description. Crop fills the whole screen
        // without distortion, and the low alpha lets the gradient show through, weaker in dark
        // mode (0.12) than in light mode (0.25).
        Image(
            painter = painterResource(R.drawable.background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = if (isDark) 0.12f else 0.25f
        )

        // The card is centred with 16 dp side margins; because fillMaxWidth comes after the
        // padding, the card is the screen width minus 32 dp.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 16.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            tonalElevation = 6.dp,
            shadowElevation = 14.dp,
            color = cs.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Null and blank messages both hide the pill, so the caller can clear the error
                // with either.
                if (!errorMessage.isNullOrBlank()) {
                    ErrorPillAdaptive(errorMessage)
                }
                ModernFieldAdaptive(
                    value = email,
                    onValueChange = onEmailChange,
                    placeholder = "Email",
                    leading = { Icon(Icons.Rounded.Email, null) }
                )
                // This is the same field as email but masked unless showPassword is set. The
                // trailing icon shows VisibilityOff while the text is visible.
                ModernFieldAdaptive(
                    value = password,
                    onValueChange = onPasswordChange,
                    placeholder = "Пароль",
                    leading = { Icon(Icons.Rounded.Lock, null) },
                    trailing = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                if (showPassword) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                null
                            )
                        }
                    },
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
                )
                // The button is disabled while isLoading, so a second login cannot start during
                // the first. The caller decides when isLoading goes back to false.
                Button(
                    onClick = onLoginClick,
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent)
                ) {
                    // While loading, the label is replaced by a 16 dp white spinner that stands
                    // out on the accent fill.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                    } else {
                        Text(text = "Войти")
                    }
                }
                // This only opens the first dialog. The reset state is separate from the login
                // fields, so the recovery email starts from its own remembered value rather than a
                // copy of email.
                TextButton(onClick = { showForgotPasswordDialog = true }) {
                    Text(text = "Забыли пароль?", color = cs.onSurfaceVariant)
                }
                // Registration is handled wholly by the caller.
                TextButton(onClick = onRegisterClick) {
                    Text(text = "Регистрация", color = accent)
                }
            }
        }
    }

// 1-е окно: ввод email для сброса пароля
    if (showForgotPasswordDialog) {
        // Dismissing only flips this dialog's flag, and any error text stays in recoveryError
        // until the next confirm clears it.
        ModernDialogAdaptive(
            title = "Восстановление пароля",
            subtitle = "Введите email — мы отправим код подтверждения",
            isLoading = recoveryIsLoading,
            errorText = recoveryError,
            confirmText = "Отправить код",
            dismissText = "Отмена",
            onDismiss = {
                showForgotPasswordDialog = false
            },
            onConfirm = {
                recoveryIsLoading = true
                recoveryError = ""

                recoveryScope.launch(Dispatchers.IO) {
                    // Loading is switched on and the old error cleared before this launch, so the
                    // spinner shows at once. The helper gets the state holders, not values, so it can
                    // move the flow to the code dialog or report an error.
                    sendRecoveryCodeCoroutine(
                        recoveryEmail = recoveryEmailState,
                        isProcessing = recoveryIsLoadingState,
                        showForgotPasswordDialog = showForgotPasswordDialogState,
                        showCodeDialog = showCodeDialogState,
                        forgotError = recoveryErrorState
                    )
                }
            }
        ) {
            ModernFieldAdaptive(
                value = recoveryEmail,
                onValueChange = { recoveryEmail = it },
                placeholder = "Email",
                leading = {
                    Icon(Icons.Rounded.Email, null)
                }
            )
        }
    }

// 2-е окно: ввод кода
    if (showCodeDialog) {
        // The second step sends the typed code together with recoveryEmail from the first step, so
        // the email holder must still hold the address the code was sent to.
        ModernDialogAdaptive(
            title = "Введите код",
            subtitle = "Мы отправили код на почту",
            isLoading = recoveryIsLoading,
            errorText = recoveryError,
            confirmText = "Подтвердить",
            dismissText = "Отмена",
            onDismiss = {
                showCodeDialog = false
            },
            onConfirm = {
                recoveryIsLoading = true
                recoveryError = ""

                recoveryScope.launch(Dispatchers.IO) {
                    // The helper gets both this dialog's flag and the next one's, which is how the
                    // flow can move on to the new-password step.
                    verifyRecoveryCodeCoroutine(
                        recoveryEmail = recoveryEmailState,
                        recoveryCode = recoveryCodeState,
                        isProcessing = recoveryIsLoadingState,
                        showCodeDialog = showCodeDialogState,
                        showNewPasswordDialog = showNewPasswordDialogState,
                        forgotError = recoveryErrorState
                    )
                }
            }
        ) {
            ModernFieldAdaptive(
                value = recoveryCode,
                onValueChange = { recoveryCode = it },
                placeholder = "Код из email",
                leading = {
                    Icon(Icons.Rounded.Security, null)
                }
            )
        }
    }

// 3-е окно: новый пароль
    if (showNewPasswordDialog) {
        // This flag is remembered inside the if, so it leaves composition when the dialog closes,
        // and the new password starts masked each time the dialog opens.
        var showNewPass by remember { mutableStateOf(false) }

        ModernDialogAdaptive(
            title = "Новый пароль",
            subtitle = "Придумайте новый пароль для аккаунта",
            isLoading = recoveryIsLoading,
            errorText = recoveryError,
            confirmText = "Сохранить",
            dismissText = "Отмена",
            onDismiss = {
                showNewPasswordDialog = false
            },
            onConfirm = {
                recoveryIsLoading = true
                recoveryError = ""

                recoveryScope.launch(Dispatchers.IO) {
                    // This is the only step given the context. It also receives recoveryEmail, so
                    // the new password is tied to the address entered in step one.
                    saveNewPassword(
                        recoveryEmail = recoveryEmailState,
                        newPassword = newPasswordState,
                        context = context,
                        isProcessing = recoveryIsLoadingState,
                        showNewPasswordDialog = showNewPasswordDialogState,
                        forgotError = recoveryErrorState
                    )
                }
            }
        ) {
            ModernFieldAdaptive(
                value = newPassword,
                onValueChange = { newPassword = it },
                placeholder = "Новый пароль",
                leading = { Icon(Icons.Rounded.Lock, null) },
                trailing = {
                    IconButton(onClick = { showNewPass = !showNewPass }) {
                        Icon(
                            if (showNewPass) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                            null
                        )
                    }
                },
                visualTransformation = if (showNewPass) VisualTransformation.None else PasswordVisualTransformation()
            )
        }
    }
}

/**
 * Common frame for the three reset dialogs: a title with a subtitle, the caller's content followed
 * by an optional error pill, and confirm and dismiss buttons that both obey isLoading.
 */
@Composable
private fun ModernDialogAdaptive(
    title: String,
    subtitle: String,
    isLoading: Boolean,
    errorText: String?,
    confirmText: String,
    dismissText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val accent = Color(0xFF6D5EF6)
    // Dismissal by an outside tap or the back button is ignored while isLoading, so the dialog
    // cannot close while its request runs. The dismiss button repeats the same check.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        shape = RoundedCornerShape(22.dp),
        containerColor = cs.surface,
        title = {
            Column {
                Text(
                    text = title,
                    color = cs.onSurface,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                content()
                // The pill comes after the content, so errors appear below the input field. Blank
                // text, which recoveryError holds when there is no error, shows nothing.
                if (!errorText.isNullOrBlank()) {
                    ErrorPillAdaptive(errorText)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !isLoading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                // Unlike the login button, this button keeps its label next to the spinner, with
                // an 8 dp gap.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(text = confirmText)
            }
        },
        dismissButton = {
            TextButton(
                onClick = { if (!isLoading) onDismiss() }
            ) {
                Text(text = dismissText, color = cs.onSurfaceVariant)
            }
        }
    )
}

/**
 * Shared filled, borderless, single-line field for both the login and reset inputs. Leading and
 * trailing icons and the visual transformation are passed through unchanged.
 */
@Composable
private fun ModernFieldAdaptive(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isError: Boolean = false
) {
    val cs = MaterialTheme.colorScheme
    val isDark = androidx.compose.foundation.isSystemInDarkTheme()
    // The surfaceVariant fill is more transparent in dark mode (35 % opacity) than in light mode
    // (55 %).
    val container =
        if (isDark) cs.surfaceVariant.copy(alpha = 0.35f) else cs.surfaceVariant.copy(alpha = 0.55f)

    // singleLine keeps Enter from adding line breaks to emails, codes and passwords.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        singleLine = true,
        placeholder = { Text(placeholder, color = cs.onSurfaceVariant.copy(alpha = 0.8f)) },
        leadingIcon = leading,
        trailingIcon = trailing,
        isError = isError,
        visualTransformation = visualTransformation,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = cs.onSurface,
            unfocusedTextColor = cs.onSurface,
            cursorColor = Color(0xFF6D5EF6),
            focusedContainerColor = container,
            unfocusedContainerColor = container,
            errorContainerColor = container,
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
            errorBorderColor = Color.Transparent,
            focusedLeadingIconColor = cs.onSurfaceVariant,
            unfocusedLeadingIconColor = cs.onSurfaceVariant,
            focusedTrailingIconColor = cs.onSurfaceVariant,
            unfocusedTrailingIconColor = cs.onSurfaceVariant
        )
    )
}

/**
 * Rounded error container in the theme's error colours, used by the login card and by every
 * dialog. Callers decide whether to show it.
 */
@Composable
private fun ErrorPillAdaptive(text: String, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        color = cs.errorContainer,
        modifier = modifier
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = cs.onErrorContainer,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
