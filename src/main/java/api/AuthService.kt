package api

import com.dalribex.evdedex.model.EvdeDexResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/** The site's OAuth authorize call, which trades the session cookie for a messaging token. */
interface AuthService {
    @GET("oauth/authorize")
    fun authorize(
        @Header("Cookie") cookie: String?,
        @Query("client_id") clientId: String,
        @Query("redirect_uri") redirectUri: String,
        @Query("response_type") responseType: String,
        @Query("alt") format: String,
        @Query("product") product: String,
        @Query("jurisdiction") jurisdiction: String?,
        @Query("language") language: String?
    ): Call<EvdeDexResponse>
}
