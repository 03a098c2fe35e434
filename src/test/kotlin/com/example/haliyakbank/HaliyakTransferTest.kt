/*
 * Drives the app's Haliyak transfer dialog against the shared stub server: each test seeds its own
 * users, signs one in, opens the dialog, and types a phone and then an amount into the dialog's
 * text field. The assertions read the stub's live Account objects as well as the screen, so a pass
 * means the server's balances really changed.
 */
package com.example.haliyakbank

import androidx.compose.ui.test.hasSetTextAction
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
import stubs.StubBankServer

@RunWith(RobolectricTestRunner::class)
class HaliyakTransferTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun stub() {
        TestBank.start()
    }

    private fun openDialogAs(user: StubBankServer.User) {
        compose.signIn(user.email, user.password)
        compose.waitForText("Клиенту Haliyak")
        compose.onNodeWithText("Клиенту Haliyak").performClick()
    }

    /**
     * performTextReplacement overwrites whatever the field held, so a later press drops the
     * earlier phone or amount; onNode needs exactly one editable node on screen.
     */
    private fun press(button: String, phoneOrAmount: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(phoneOrAmount)
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun transferToAClientFoundByPhoneMovesTheMoney() {
        val sender = TestBank.newUser(5000.0)
        val receiver = TestBank.newUser(100.0)
        openDialogAs(sender)
        press("Найти получателя", receiver.phone)
        compose.waitForText("${receiver.first_name} ${receiver.last_name}")
        press("Перевести", "1500")
        compose.waitForText("Перевод выполнен, №", substring = true)
        // 5000 minus 1500 leaves 3500, shown with two decimals.
        compose.waitForText("3500.00 RUB", substring = true)
        assertEquals(3500.0, sender.accounts.first().balance, 0.0)
        assertEquals(1600.0, receiver.accounts.first().balance, 0.0)
    }

    @Test
    fun eachRuleShowsItsMessage() {
        val user = TestBank.newUser(1000.0)
        openDialogAs(user)
        // Nine digits, one short of the ten the message asks for.
        press("Найти получателя", "123456789")
        compose.waitForText("• Телефон: 10–15 цифр")
        press("Найти получателя", "70000000000")
        compose.waitForText("Клиент не найден")
        // The user's own phone is found, and the server refuses a transfer to the same account.
        press("Найти получателя", user.phone)
        compose.waitForText("${user.first_name} ${user.last_name}")
        // One kopeck over the 1000.0 balance.
        press("Перевести", "1000.01")
        compose.waitForText("• Недостаточно средств на счёте")
        // 10 passes the balance rule, and because the phone is the user's own, both sides are the
        // same first account.
        press("Перевести", "10")
        compose.waitForText("Нельзя перевести на тот же счёт")
        assertEquals(1000.0, user.accounts.first().balance, 0.0)
    }
}
