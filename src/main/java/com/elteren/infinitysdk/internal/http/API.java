package com.elteren.infinitysdk.internal.http;

import com.elteren.infinitysdk.internal.domain.AccessData;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.UserToken;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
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

public interface API {

    @FormUrlEncoded
    @POST
    public Call<UserToken> getToken(@Url String url, @Field("appid") String appId, @Field("pwd") String pwd, @Field("UDID") String udid);

    /**
     * The header is named UUID but carries the msisdn argument.
     */
    @GET
    public Call<Campaign> getCampaign(@Url String url, @Header("UUID") String msisdn, @Header("sdkVersion") String sdkVersion);

    /**
     * Relative path, resolved against the base URL of whichever Retrofit instance created this
     * service.
     */
    @GET("aclaccessdata")
    public Call<AccessData> getAccessData();

    /**
     * The multipart body sends the version text as a part named sdk_version next to the file part.
     * It is a RequestBody so that the Gson converter does not send it as a JSON string.
     */
    @Multipart
    @POST
    Call<ResponseBody> upload(@Url String url, @Part("sdk_version") RequestBody desc, @Part MultipartBody.Part file);
}
