/*
 * Transfer request naming the recipient by phone and names, with the amount sent as text.
 */
package com.example.haliyakbank.model

data class HaliyakTransferRequest(
    val user_id: Int,
    val token: String,
    val from_account_id: Int,
    val phone: String,
    val first_name: String,
    val last_name: String,
    val amount: String
)
