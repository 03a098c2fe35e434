/*
 * Covers the start screen, signing in as a seeded user, the server's refusals for a wrong password
 * and a taken email, and registering a new email.
 */
package com.example.haliyakbank

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun stub() {
        TestBank.start()
    }

    @Test
    fun startShowsLoginForm() {
        compose.onNodeWithText("Войти").assertExists()
        compose.onNodeWithText("Регистрация").assertExists()
    }

    @Test
    fun seededUserSignsInAndSeesAccounts() {
        val user = TestBank.newUser(1234.5)
        compose.signIn(user.email, user.password)
        compose.waitForText(user.accounts.first().account_number, substring = true)
        // A balance of 1234.5 is expected as 1234.50 RUB.
        compose.onNodeWithText("1234.50 RUB", substring = true).assertExists()
        compose.onNodeWithText(user.cards.first().number, substring = true).assertExists()
    }

    @Test
    fun refusalsShowTheServersMessage() {
        val user = TestBank.newUser()
        compose.signIn(user.email, "wrong")
        compose.waitForText("Неверный email или пароль")
        // The email field still holds the existing user's address, so registering it now hits the
        // stub's duplicate-email refusal.
        compose.onNodeWithText("Регистрация").performClick()
        compose.waitForText("Пользователь с таким email уже зарегистрирован")
    }

    @Test
    fun registeringANewEmailSignsIn() {
        compose.typeInto("Email", "new-user@test")
        compose.typeInto("Пароль", "secret")
        compose.onNodeWithText("Регистрация").performClick()
        compose.waitForText("Счета")
        // single fails unless exactly one stub user has this email, so a duplicate registration
        // would also fail the test.
        val registered = TestBank.server.users.single { it.email == "new-user@test" }
        compose.onNodeWithText(registered.accounts.first().account_number, substring = true).assertExists()
    }
}
