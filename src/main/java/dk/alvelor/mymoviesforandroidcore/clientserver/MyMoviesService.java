/*
 * Retrofit interface with two calls to default.aspx, relative to the base URL. One is a GET built
 * from query parameters, the other a POST that adds a raw body; both return the unparsed response
 * body.
 */
package dk.alvelor.mymoviesforandroidcore.clientserver;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface MyMoviesService {
    @GET("default.aspx")
    Call<ResponseBody> request(@QueryMap Map<String, String> qs);

    @POST("default.aspx")
    Call<ResponseBody> postRequest(@QueryMap Map<String, String> qs, @Body RequestBody body);
}
