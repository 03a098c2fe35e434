/*
 * Shares one stub server across the tests, hands out users with unique credentials, and wraps the
 * Compose waits and typing the tests repeat.
 */
package com.example.haliyakbank

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import stubs.StubBankServer

/**
 * One stub server per test JVM (a JVM per test class); ApiClient is pointed at it through its setting.
 */
object TestBank {
    /**
     * Port 0 lets the OS pick a free port, read back through server.port.
     */
    val server: StubBankServer by lazy { StubBankServer(0).start() }

    fun start(): StubBankServer = server.also {
        System.setProperty("haliyak.api.url", "http://127.0.0.1:${it.port}/")
    }

    /**
     * Never reset, so users made by earlier tests on the same server keep distinct emails and
     * phones.
     */
    private var users = 0

    fun newUser(balance: Double = 10_000.0): StubBankServer.User {
        val n = ++users
        // For n = 7 this gives user7@test, pass7 and phone 79110000007.
        return server.addUser("user$n@test", "pass$n", "7911000%04d".format(n), "Имя$n", "Фамилия$n", balance)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    waitForIdle()
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/**
 * performTextInput appends to what the field already holds; onLast picks the last match when
 * several nodes carry the text.
 */
fun ComposeTestRule.typeInto(field: String, text: String) =
    onAllNodes(hasSetTextAction() and hasText(field)).onLast().performTextInput(text)

fun ComposeTestRule.signIn(email: String, password: String) {
    typeInto("Email", email)
    typeInto("Пароль", password)
    onNodeWithText("Войти").performClick()
}
