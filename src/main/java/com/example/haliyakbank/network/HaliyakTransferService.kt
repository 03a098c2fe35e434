/*
 * Two JSON POST endpoints for paying another client of the bank: one looks the client up by phone
 * number, the other sends the transfer. Gson converts the request and response models.
 */
package com.example.haliyakbank.network

import com.example.haliyakbank.model.FindClientByPhoneRequest
import com.example.haliyakbank.model.FindClientByPhoneResponse
import com.example.haliyakbank.model.HaliyakTransferRequest
import com.example.haliyakbank.model.HaliyakTransferResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface HaliyakTransferService {
    @POST("haliyak/find")
    suspend fun findClientByPhone(@Body request: FindClientByPhoneRequest): Response<FindClientByPhoneResponse>

    @POST("haliyak/transfer")
    suspend fun transferToClient(@Body request: HaliyakTransferRequest): Response<HaliyakTransferResponse>
}
