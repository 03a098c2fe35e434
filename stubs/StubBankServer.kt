// Stand-in for the bank's server, which can't be had here: a small working server on the JDK's
// HttpServer that answers every call of the app's ApiClient from users kept in memory.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random

/**
 * One HttpServer context catches every path: params flattens a JSON body, form body or query
 * string into a string map, route picks a handler by path, and Gson writes the returned map with
 * status 200, or 404 when no path matches; a thrown exception becomes a refusal. Handlers share
 * in-memory users, tokens set only by signIn, and the sentCodes and verified maps. /accounts,
 * /haliyak/find and both transfers need the id and token from a prior login or register (lead_id
 * for card transfers); reset works only after send then verify for that email. Transfers change
 * balances in place; nothing is served before start().
 */
class StubBankServer(port: Int, private val twoFactorLimit: Double = 50_000.0) {
    class Account(val id: Int, val account_number: String, val currency: String, var balance: Double)
    class Card(val id: Int, val number: String, val currency: String, var balance: Double)
    class User(
        val id: Int, val email: String, var password: String, val phone: String,
        val first_name: String, val last_name: String,
        val accounts: List<Account>, val cards: List<Card>
    ) {
        var token: String? = null
    }

    val users = mutableListOf<User>()
    // email -> the last code mailed to it; emails whose code was checked may set a new password
    val sentCodes = mutableMapOf<String, String>()
    private val verified = mutableSetOf<String>()
    private var lastId = 0
    private var lastTxId = 100_000L
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        addUser("anna@haliyak.test", "anna123", "79001234567", "Анна", "Иванова", 150_000.0)
        addUser("boris@haliyak.test", "boris123", "79007654321", "Борис", "Петров", 20_000.0)
        addUser("vera@haliyak.test", "vera123", "79005550000", "Вера", "Смирнова", 500.0)
        server.createContext("/") { exchange ->
            val answer = try {
                route(exchange.requestURI.path, params(exchange))
            } catch (e: Exception) {
                refuse("Неверный запрос: ${e.message}")
            }
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): StubBankServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun addUser(email: String, password: String, phone: String, firstName: String, lastName: String, balance: Double): User {
        val n = ++lastId
        val account = Account(n, "40817810%012d".format(n), "RUB", balance)
        val card = Card(n, "220070%010d".format(n), "RUB", balance)
        return User(n, email, password, phone, firstName, lastName, listOf(account), listOf(card)).also { users += it }
    }

    // JSON bodies, form bodies and the query string all end up as one flat map of texts.
    private fun params(exchange: HttpExchange): Map<String, String> {
        val out = mutableMapOf<String, String>()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.trimStart().startsWith("{")) {
            gson.fromJson(body, Map::class.java).forEach { (k, v) ->
                out[k.toString()] = if (v is Double && v % 1 == 0.0) v.toLong().toString() else v.toString()
            }
        } else {
            listOfNotNull(exchange.requestURI.rawQuery, body).joinToString("&").split("&")
                .filter { "=" in it }
                .forEach { out[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        }
        return out
    }

    private fun route(path: String, p: Map<String, String>): Map<String, Any?>? = when (path) {
        "/auth/login" -> users.find { it.email.equals(p["email"]?.trim(), true) && it.password == p["password"] }
            ?.let { signIn(it) } ?: refuse("Неверный email или пароль")
        "/auth/register" -> register(p["email"].orEmpty().trim(), p["password"].orEmpty())
        "/accounts" -> authorized(p["user_id"], p["token"])?.let { holdings(it) } ?: refuse("Сессия недействительна")
        "/recovery/send" -> sendCode(p["email"].orEmpty().trim())
        "/recovery/verify" -> verifyCode(p["email"].orEmpty().trim(), p["code"].orEmpty().trim())
        "/recovery/reset" -> resetPassword(p["email"].orEmpty().trim(), p["password"].orEmpty())
        "/haliyak/find" -> findClient(p)
        "/haliyak/transfer" -> transferToClient(p)
        "/card/transfer" -> transferCardToCard(p)
        else -> null
    }

    private fun refuse(message: String) = mapOf("success" to false, "message" to message)

    private fun holdings(user: User) = mapOf(
        "success" to true, "user_id" to user.id, "token" to user.token,
        "accounts" to user.accounts, "cards" to user.cards
    )

    private fun signIn(user: User): Map<String, Any?> {
        user.token = UUID.randomUUID().toString()
        return holdings(user)
    }

    private fun authorized(userId: String?, token: String?): User? =
        users.find { it.id.toString() == userId && it.token != null && it.token == token }

    private fun register(email: String, password: String): Map<String, Any?> = when {
        email.isEmpty() || password.isEmpty() -> refuse("Укажите email и пароль")
        users.any { it.email.equals(email, true) } -> refuse("Пользователь с таким email уже зарегистрирован")
        else -> signIn(addUser(email, password, "7900%07d".format(lastId + 1), "", "", 0.0))
    }

    private fun sendCode(email: String): Map<String, Any?> {
        users.find { it.email.equals(email, true) } ?: return refuse("Пользователь с таким email не найден")
        val code = "%06d".format(Random.nextInt(1_000_000))
        sentCodes[email.lowercase()] = code
        verified -= email.lowercase()
        println("[mail to $email] Код восстановления пароля: $code")
        return mapOf("success" to true, "message" to "Код отправлен")
    }

    private fun verifyCode(email: String, code: String): Map<String, Any?> {
        if (sentCodes[email.lowercase()] != code) return refuse("Неверный код")
        verified += email.lowercase()
        return mapOf("success" to true)
    }

    private fun resetPassword(email: String, password: String): Map<String, Any?> {
        if (email.lowercase() !in verified) return refuse("Сначала подтвердите код из письма")
        if (password.isEmpty()) return refuse("Введите новый пароль")
        users.first { it.email.equals(email, true) }.password = password
        verified -= email.lowercase()
        sentCodes -= email.lowercase()
        return mapOf("success" to true, "message" to "Пароль обновлён")
    }

    private fun findClient(p: Map<String, String>): Map<String, Any?> {
        authorized(p["user_id"], p["token"]) ?: return refuse("Сессия недействительна")
        val client = users.find { it.phone == p["phone"] } ?: return refuse("Клиент не найден")
        val account = client.accounts.first()
        return mapOf(
            "success" to true,
            "client" to mapOf(
                "id" to client.id, "phone" to client.phone,
                "first_name" to client.first_name, "last_name" to client.last_name,
                "account" to mapOf("id" to account.id, "account_number" to account.account_number, "currency" to account.currency)
            )
        )
    }

    private fun transferToClient(p: Map<String, String>): Map<String, Any?> {
        val user = authorized(p["user_id"], p["token"]) ?: return refuse("Сессия недействительна")
        val from = user.accounts.find { it.id.toString() == p["from_account_id"] } ?: return refuse("Счёт списания не найден")
        val to = users.find { it.phone == p["phone"] }?.accounts?.first() ?: return refuse("Получатель не найден")
        val amount = p["amount"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return refuse("Неверная сумма")
        if (from === to) return refuse("Нельзя перевести на тот же счёт")
        if (from.currency != to.currency) return refuse("Валюта счетов не совпадает")
        if (from.balance < amount) return refuse("Недостаточно средств")
        from.balance -= amount
        to.balance += amount
        return mapOf("success" to true, "message" to "Перевод выполнен", "txId" to ++lastTxId)
    }

    private fun transferCardToCard(p: Map<String, String>): Map<String, Any?> {
        val user = authorized(p["lead_id"], p["token"]) ?: return refuse("Сессия недействительна")
        val from = user.cards.find { it.id.toString() == p["from_card_id"] } ?: return refuse("Карта списания не найдена")
        val to = users.flatMap { it.cards }.find { it.number == p["to_pan"] } ?: return refuse("Карта получателя не найдена")
        val amount = p["amount"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return refuse("Неверная сумма")
        if (from === to) return refuse("Нельзя перевести на ту же карту")
        if (amount > twoFactorLimit) return refuse("2fa")
        if (from.balance < amount || from.currency != to.currency) return refuse("declined")
        from.balance -= amount
        to.balance += amount
        return mapOf("success" to true, "message" to "Перевод выполнен", "txId" to ++lastTxId)
    }
}

// Port: the first argument, else -Dstub.port, else 8080 (ApiClient's default address).
fun main(args: Array<String>) {
    val port = args.firstOrNull() ?: System.getProperty("stub.port") ?: "8080"
    val server = StubBankServer(port.toInt()).start()
    println("Stub bank server on http://127.0.0.1:${server.port}/")
    server.users.forEach { println("  ${it.email} / ${it.password}, phone ${it.phone}, card ${it.cards.first().number}") }
}
