/*
 * Client matched by a lookup, with snake_case JSON keys mapped to camelCase properties through
 * SerializedName; every field except id is nullable.
 */
package com.example.haliyakbank.model

import com.google.gson.annotations.SerializedName

data class FoundClient(
    @SerializedName("id")
    val id: Int,

    @SerializedName("phone")
    val phone: String? = null,

    @SerializedName("first_name")
    val firstName: String? = null,

    @SerializedName("last_name")
    val lastName: String? = null,

    @SerializedName("account")
    val account: FoundAccount? = null
)
