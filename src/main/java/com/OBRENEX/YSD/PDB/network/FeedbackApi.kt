/*
 * Retrofit interface for a feedback service. Both suspend methods take the full Authorization
 * header value from the caller and return the raw Response, so callers check the status and body
 * themselves.
 */
package com.OBRENEX.YSD.PDB.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface FeedbackApi {

    /**
     * When omitted, page defaults to 1 and page_size to 20.
     */
    @GET("/api/feedback/list")
    suspend fun getFeedbackList(
        @Header("Authorization") bearerToken: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<FeedbackListResponse>

    @Multipart
    @POST("/api/feedback/submit")
    suspend fun submitFeedback(
        @Header("Authorization") bearerToken: String,
        @Part("type") type: RequestBody,
        @Part("content") content: RequestBody,
        @Part images: List<MultipartBody.Part>
    ): Response<FeedbackResponse>
}
