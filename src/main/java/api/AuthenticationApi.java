package api;

import com.dalribex.login.model.AuthenticationDetails;
import com.dalribex.login.model.PinHashData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** PIN registration and the PIN validity check, as JSON. */
public interface AuthenticationApi {

    @POST("pin/register")
    Call<AuthenticationDetails> authenticate(@Body PinHashData pinHashData);

    @POST("pin/check")
    Call<AuthenticationDetails> checkPin(@Body PinHashData pinHashData);
}
