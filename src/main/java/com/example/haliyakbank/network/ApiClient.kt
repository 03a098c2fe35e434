/*
 * Builds one shared Retrofit instance on first use, with Gson for JSON, and hands out one lazily
 * created proxy per service. The base address is read only once, when retrofit is first touched.
 * The property must therefore be set before any service is used, as the tests do.
 */
package com.example.haliyakbank.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The bank server's address is a setting: the system property haliyak.api.url, by default the
 * stub server on this machine.
 */
object ApiClient {
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("haliyak.api.url") ?: "http://localhost:8080/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val authService: AuthService by lazy { retrofit.create(AuthService::class.java) }
    val recoveryService: RecoveryService by lazy { retrofit.create(RecoveryService::class.java) }
    val haliyakTransferService: HaliyakTransferService by lazy { retrofit.create(HaliyakTransferService::class.java) }
    val transferService: TransferService by lazy { retrofit.create(TransferService::class.java) }
}
