/*
 * Shared string constants for URLs, request field names, preference keys and status codes, plus
 * two mutable static flags that act as process-wide switches. RetrofitClientInstance reads
 * ACCESS_DATANULL to choose its HTTP client. SingletonClass falls back to DEFAULT_APP_LOGS for log
 * uploads and checks WIFI_POPUP_SHOWING_ON_RESUME before showing its dialog. FireBaseService and
 * SingletonClass both use the FREEG_ keys.
 */
package com.evdelia.app.network;

public class Constants {

    public static final String BASE_URL_IRELAND = "ccauth/realms/spring-boot-application/protocol/openid-connect/";

    public static final String BASE_URL_OMA = "http://oma-telco.service.example/auth/realms/spring-boot-application/protocol/openid-connect/";

    public static final String DEFAULT_APP_LOGS = "http://logs.upload.example/app/logs/";

    public static final String BASE_URL_CDI = "https://telco.operator.example/auth/realms/spring-boot-application/protocol/openid-connect/";

    public static final String DEMO_MAP_URL = "https://enterprise.service.example/";

    public static final String SCHEMA_HTTP = "http://";

    public static final String SCHEMA_CONTENT_TYPE = "application/x-www-form-urlencoded";

    public static final String CAMPAIGN_LIST_URL = "http://stage.service.example/infinity/campaign-service/campaign/all";

    public static final String BASE_TWO_LOGIN = "/auth/realms/spring-boot-application/protocol/openid-connect/token";

    public static final String VIDEO_URL_HTTP = "http://test.service.example/demo/http_videos.json";

    public static final String VIDEO_URL_HTTPS = "http://test.service.example/demo/https_videos.json";

    public static final String LOGIN_CLIENTID = "client_id";

    public static final String LOGIN_USERNAME = "username";

    public static final String LOGIN_PASSWORD = "password";

    public static final String LOGIN_GRANT_TYPE = "grant_type";

    public static final String SHARED_PREF_NAME = "AUTHENTICATION_FILE_NAME";

    public static final String HTTP_UTF = "UTF-8";

    /**
     * FREEG_OP_ID and FREEG_DOMAIN are Firebase data keys; FireBaseService needs both of them plus
     * FREEG_CAMPAIGN_ID before it acts.
     */
    public static final String FREEG_OP_ID = "opid";

    public static final String FREEG_DOMAIN = "fgdomain";

    public static final String SHARED_PREF_FOR_CAMPAIGN_DETAILS = "CAMPAIGN_DETAILS";
    /**
     * startFreegWithCampaignDetails reads FREEG_BASE_URL and FREEG_CAMPAIGN_ID from the campaign
     * preferences, and FREEG_CAMPAIGN_ID is also a Firebase data key.
     */
    public static final String FREEG_BASE_URL = "fgBaseUrl";
    public static final String FREEG_CAMPAIGN_ID = "campaignId";

    public static final String CODE_WIFI_TO_SIM = "601";

    public static final String DIALOG_CONTINUE = "Continue";
    public static final String DIALOG_CLOSE = "Close";

    public static final String SHARED_KEY = "myKey";
    public static final String SHARED_PREFS = "sharedPrefs";

    /**
     * Status codes are kept as strings, so compare them with equals.
     */
    public static final String CASE_ELIGIBLE_SIM = "603";
    public static final String CASE_NON_ELIGIBLE_SIM = "604";
    public static final String CASE_NON_ELIGIBLE_SIM_ON_DOWNLOADING_MANIFEST = "605";
    public static final String CASE_MANIFESTS_REMOVED = "501";
    public static final String CASE_SINGLE_MANIFEST_REMOVED = "502";
    public static final String CASE_SINGLE_MANIFEST_REMOVED_FAILED = "503";
    public static final String CASE_ACCESS_DATA_NULL = "504";
    public static final String CASE_NEW_MANIFEST_DOWNLOAD = "301";
    public static final String CASE_QUOTA_CHECK = "401";
    public static final String CASE_QUOTA_LEFT = "201";
    public static final String CASE_QUOTA_EXHAUSTED = "202";
    public static final String CASE_WITHOUT_FREEG = "102";
    public static final String CASE_WIFI_NETWORK = "104";
    public static final String CASE_FREE_APP_PASS_EXHAUSTED = "103";

    /**
     * Relative path that RetrofitClientInstance appends to WelcomeScreenActivity.originalurl to
     * form the Retrofit base URL; it ends in a slash, which Retrofit requires of a base URL.
     */
    public static final String RETROFIT_BASE_URL = "/auth/realms/spring-boot-application/protocol/openid-connect/";

    public static final String LOGIN_URL = "https://telco-stage.service.example/auth/realms/spring-boot-application/protocol/openid-connect/token";

    /**
     * When true, RetrofitClientInstance builds a plain OkHttp client instead of the SDK's proxied
     * one, but only the first Retrofit it builds keeps its client.
     */
    public static boolean ACCESS_DATANULL = false;

    public static boolean WIFI_POPUP_SHOWING_ON_RESUME = false;

}
