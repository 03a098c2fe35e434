/*
 * Walks the forgot-password flow through the stub server: send a code, confirm it, save a new
 * password. The code is read from the stub's sentCodes map in place of mail, and the second test
 * checks that refusals keep the user on the same step with the server's message.
 */
package com.example.haliyakbank

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun stub() {
        TestBank.start()
    }

    @Test
    fun threeStepsSetANewPasswordThatSignsIn() {
        val user = TestBank.newUser()
        compose.onNodeWithText("Забыли пароль?").performClick()
        compose.typeInto("Email", user.email)
        compose.onNodeWithText("Отправить код").performClick()
        compose.waitForText("Код из email")
        // sentCodes is keyed by the lowercased email; the test emails are already lowercase, so
        // getValue finds the code sent just above.
        compose.typeInto("Код из email", TestBank.server.sentCodes.getValue(user.email))
        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitForText("Новый пароль")
        compose.typeInto("Новый пароль", "fresh-pass")
        compose.onNodeWithText("Сохранить").performClick()
        // The success message arrives as a toast, which Robolectric's ShadowToast records, so this
        // polls until one exists before reading it.
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Пароль обновлён", ShadowToast.getTextOfLatestToast())

        // Signing in with the new password proves the stub replaced the stored one.
        compose.signIn(user.email, "fresh-pass")
        compose.waitForText("Счета")
    }

    @Test
    fun unknownEmailAndWrongCodeKeepTheirDialogWithTheMessage() {
        val user = TestBank.newUser()
        compose.onNodeWithText("Забыли пароль?").performClick()
        compose.typeInto("Email", "nobody@test")
        compose.onNodeWithText("Отправить код").performClick()
        compose.waitForText("Пользователь с таким email не найден")

        // The field still holds the unknown address, so it is found by that text and replaced,
        // since typeInto would append.
        compose.onNode(hasSetTextAction() and hasText("nobody@test")).performTextReplacement(user.email)
        compose.onNodeWithText("Отправить код").performClick()
        compose.waitForText("Код из email")
        // Stub codes contain only digits, so this never matches.
        compose.typeInto("Код из email", "wrong")
        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitForText("Неверный код")
        compose.onNodeWithText("Введите код").assertExists()
    }
}
