/*
 * Reply to a client lookup by phone; a found client arrives nested together with its account.
 */
package com.example.haliyakbank.model

import com.google.gson.annotations.SerializedName

data class FindClientByPhoneResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("client")
    val client: FoundClient? = null,

    @SerializedName("message")
    val message: String? = null
)
