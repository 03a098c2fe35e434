/*
 * Transfer outcome with an optional message and a Long transaction id.
 */
package com.example.haliyakbank.model

data class HaliyakTransferResponse(
    val success: Boolean,
    val message: String? = null,
    val txId: Long? = null
)
