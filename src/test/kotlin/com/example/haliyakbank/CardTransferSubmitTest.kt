/*
 * Unit-tests cardTransferSubmit's refusal and failure outcomes against a MockWebServer, queuing
 * one answer per submit. It uses state holders of the kind the dialog passes. The holders and the
 * events list belong to the test instance and carry over between submits within one test. Each
 * assertion therefore reads the latest write, and events collects the callbacks in order.
 */
package com.example.haliyakbank

import androidx.compose.runtime.mutableStateOf
import com.example.haliyakbank.model.Card
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * cardTransferSubmit's branches against answers that the stub never gives. Plain JUnit: this
 * class loader's ApiClient is its own, pointed at the mock server below.
 */
class CardTransferSubmitTest {
    companion object {
        private val server = MockWebServer()

        @BeforeClass @JvmStatic
        fun start() {
            server.start()
            // Set before any submit, because ApiClient reads the property once when its Retrofit
            // is first built. server.url("/") ends in the slash that a Retrofit base URL needs.
            System.setProperty("haliyak.api.url", server.url("/").toString())
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    private val serverMsg = mutableStateOf("")
    /**
     * Starts false, so the check after each submit proves the function set it.
     */
    private val serverIsError = mutableStateOf(false)
    /**
     * Starts true, as the dialog sets it before launching, so the check after each submit proves
     * the function cleared it.
     */
    private val loading = mutableStateOf(true)
    private val events = mutableListOf<String>()

    /**
     * runBlocking waits for the suspend call, so the assertions see all of its writes.
     */
    private fun submit(answer: MockResponse) = runBlocking {
        server.enqueue(answer)
        cardTransferSubmit(
            leadId = 1, token = "t", from = Card(1, "2200700000000001", "RUB"), toDigits = "2200700000000002",
            onSuccess = { txId, _, _ -> events += "success $txId" }, currency = "RUB",
            onNeed2FA = { events += "2fa" }, onDeclined = { events += "declined" },
            firstName = mutableStateOf("Анна"), lastName = mutableStateOf("Иванова"), amount = mutableStateOf("10"),
            serverMsg = serverMsg, serverIsError = serverIsError, loading = loading
        )
        assertFalse(loading.value)
        assertTrue(serverIsError.value)
    }

    private fun json(body: String) = MockResponse().setBody(body)

    @Test
    fun refusalsAndFailuresShowTheirMessages() {
        submit(json("""{"success":false,"message":"2FA"}"""))
        assertEquals("Нужна двухфакторная авторизация", serverMsg.value)
        submit(json("""{"success":false,"message":"Declined"}"""))
        assertEquals("Перевод отклонён", serverMsg.value)
        // Even with success true, a body carrying only a message is shown as an error and fires no
        // callback, as the events check below confirms.
        submit(json("""{"success":true,"message":"Принято"}"""))
        assertEquals("Принято", serverMsg.value)
        assertEquals(listOf("2fa", "declined"), events)
        // A 500 with no body reaches the status-code fallback text.
        submit(MockResponse().setResponseCode(500))
        assertEquals("Ошибка сервера (500)", serverMsg.value)
        // A dropped connection makes the call throw. Only the prefix is checked, because the
        // exception text can vary.
        submit(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        assertTrue(serverMsg.value, serverMsg.value.startsWith("Ошибка: "))
    }
}
