/*
 * Retrofit endpoints for signing in, registering and reloading the user's holdings. All three
 * answer with AuthResponse. The reload sends user_id and token as query parameters, not as a body.
 */
package com.example.haliyakbank.network

import com.example.haliyakbank.model.AuthResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthService {
    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): Response<AuthResponse>

    @POST("auth/register")
    suspend fun register(@Body body: Map<String, String>): Response<AuthResponse>

    @GET("accounts")
    suspend fun accounts(@Query("user_id") userId: Int, @Query("token") token: String): Response<AuthResponse>
}
