package com.example.haliyakbank.model

import com.google.gson.annotations.SerializedName

/**
 * The answer to sign-in, registration and the accounts reload: the user and what they hold.
 */
data class AuthResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("user_id")
    val userId: Int = 0,

    @SerializedName("token")
    val token: String = "",

    @SerializedName("accounts")
    val accounts: List<Account> = emptyList(),

    @SerializedName("cards")
    val cards: List<Card> = emptyList()
)
