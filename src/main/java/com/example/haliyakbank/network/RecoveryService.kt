/*
 * Password recovery through three POSTs, each taking a plain string map as its JSON body and
 * answering with GenericResponse. The steps are send a code, verify it, then reset the password.
 */
package com.example.haliyakbank.network

import com.example.haliyakbank.model.GenericResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface RecoveryService {
    @POST("recovery/send")
    suspend fun sendRecoveryCode(@Body body: Map<String, String>): Response<GenericResponse>

    @POST("recovery/verify")
    suspend fun verifyRecoveryCode(@Body body: Map<String, String>): Response<GenericResponse>

    @POST("recovery/reset")
    suspend fun resetPassword(@Body body: Map<String, String>): Response<GenericResponse>
}
