package api;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The PIN login form. The server answers with a redirect (302) that carries the session cookie,
 * or with an error code in the body or in the redirect's query.
 */
public interface PinLoginApi {

    @FormUrlEncoded
    @POST("pin/login")
    Call<ResponseBody> submit(@FieldMap Map<String, Object> fields);
}
