/*
 * Gson model of a payment card in the server's answers. Its currency fixes the currency of a card
 * transfer.
 */
package com.example.haliyakbank.model

import com.google.gson.annotations.SerializedName

data class Card(
    @SerializedName("id")
    val id: Int,

    @SerializedName("number")
    val number: String,

    @SerializedName("currency")
    val currency: String
)
