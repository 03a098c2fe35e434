/*
 * Account attached to a found client; id is required, while number and currency may be missing.
 */
package com.example.haliyakbank.model

import com.google.gson.annotations.SerializedName

data class FoundAccount(
    @SerializedName("id")
    val id: Int,

    @SerializedName("account_number")
    val accountNumber: String? = null,

    @SerializedName("currency")
    val currency: String? = null
)
