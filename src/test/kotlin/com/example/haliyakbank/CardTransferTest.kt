/*
 * End-to-end check through Robolectric and the stub bank. A user with a funded card signs in, taps
 * the card to open its dialog, fills the form and submits. The home screen must then show the
 * transaction number, and both balances must have moved.
 */
package com.example.haliyakbank

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardTransferTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun stub() {
        // The activity makes no request until sign-in, so starting the stub here is early enough.
        TestBank.start()
    }

    @Test
    fun transferBetweenCardsShowsTheTxId() {
        val sender = TestBank.newUser(3000.0)
        val receiver = TestBank.newUser(0.0)
        compose.signIn(sender.email, sender.password)
        // The card list appears only after sign-in succeeds, so this waits for the home screen.
        compose.waitForText(sender.cards.first().number, substring = true)
        compose.onNodeWithText(sender.cards.first().number, substring = true).performClick()
        compose.typeInto("Номер карты получателя", receiver.cards.first().number)
        compose.typeInto("Имя получателя", receiver.first_name)
        compose.typeInto("Фамилия получателя", receiver.last_name)
        compose.typeInto("Сумма", "700")
        // performScrollTo comes first because the button sits at the end of a scrolling column and
        // may be off screen.
        compose.onNodeWithText("Перевести").performScrollTo().performClick()
        compose.waitForText("Перевод выполнен, №", substring = true)
        // 3000 − 700 leaves 2300 on the sender's first card, and 0 + 700 gives the receiver 700.
        assertEquals(2300.0, sender.cards.first().balance, 0.0)
        assertEquals(700.0, receiver.cards.first().balance, 0.0)
    }
}
