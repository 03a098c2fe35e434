package com.example.haliyakbank.model

import com.google.gson.annotations.SerializedName

/**
 * Goes out under the same JSON keys as HaliyakTransferRequest.
 */
data class FindClientByPhoneRequest(
    @SerializedName("user_id")
    val leadId: Int,

    @SerializedName("token")
    val token: String,

    @SerializedName("phone")
    val phone: String
)
