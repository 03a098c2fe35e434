/*
 * Bare success-and-message answer. The field names match the JSON keys, so no annotations are
 * needed.
 */
package com.example.haliyakbank.model

data class GenericResponse(
    val success: Boolean,
    val message: String? = null
)
