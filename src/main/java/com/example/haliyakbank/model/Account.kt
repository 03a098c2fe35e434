/*
 * Gson model of one bank account as the server sends it. The snake_case key account_number maps
 * onto accountNumber.
 */
package com.example.haliyakbank.model

import com.google.gson.annotations.SerializedName

data class Account(
    @SerializedName("id")
    val id: Int,

    @SerializedName("account_number")
    val accountNumber: String,

    @SerializedName("currency")
    val currency: String,

    @SerializedName("balance")
    val balance: Double
)
