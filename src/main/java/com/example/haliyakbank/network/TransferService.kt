/*
 * Card-to-card transfer as one form-encoded POST rather than JSON. Every value goes as a form
 * field, and the amount is sent as a string. The answer reuses HaliyakTransferResponse.
 */
package com.example.haliyakbank.network

import com.example.haliyakbank.model.HaliyakTransferResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface TransferService {
    @FormUrlEncoded
    @POST("card/transfer")
    suspend fun transferCardToCard(
        @Field("lead_id") leadId: Int,
        @Field("token") token: String,
        @Field("from_card_id") fromCardId: Int,
        @Field("to_pan") toPan: String,
        @Field("receiver_first_name") receiverFirstName: String,
        @Field("receiver_last_name") receiverLastName: String,
        @Field("amount") amount: String
    ): Response<HaliyakTransferResponse>
}
