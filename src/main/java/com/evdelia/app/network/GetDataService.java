/*
 * Retrofit endpoints for login, log upload, video links and the campaign list. Every method takes
 * an @Url, so each call supplies its own URL, and a full URL overrides the base URL.
 */
package com.evdelia.app.network;

import com.evdelia.app.model.HomeResponseModel;
import com.evdelia.app.model.LoginResponseModel;
import com.evdelia.app.model.VideoLinks;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface GetDataService {

    @FormUrlEncoded
    @POST
    Call<LoginResponseModel> getLoginResponse(@Url String url, @Header("Content-Type") String contentType,
                                              @Field("username") String login, @Field("password") String pass,
                                              @Field("client_id") String clientId, @Field("grant_type") String grantType);

    /**
     * Sends sdk_version and the file as separate multipart parts.
     */
    @POST
    @Multipart
    Call<ResponseBody> upload(@Url String url, @Part("sdk_version") String sdkVersion, @Part MultipartBody.Part file);

    @GET
    Call<VideoLinks> getVideoLinks(@Url String url);

    /**
     * The token goes into the Authorization header as given, so the caller must add any scheme
     * prefix such as Bearer.
     */
    @GET
    Call<ArrayList<HomeResponseModel>> getCampaignList(@Url String url, @Header("Authorization") String token);

}
