/*
 * Flat lookup reply that carries the client's phone, names and id directly, without nesting.
 */
package com.example.haliyakbank.model

data class FindClientResponse(
    val success: Boolean,
    val message: String? = null,
    val phone: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val client_id: Int? = null
)
