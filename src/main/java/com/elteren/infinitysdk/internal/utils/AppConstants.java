/*
 * Holds shared constants for the SDK: header and key names, proxy property names, string status
 * codes, HTTP statuses, time intervals in milliseconds and message fragments for concatenation.
 */
package com.elteren.infinitysdk.internal.utils;

public class AppConstants {
	
	public static final String SIGNINKEY ="SIGNKEY";
	public static final String TOKEN ="TOKEN";
	public static final String SCHEMA_HTTPS="https";
	public static final String SCHEMA_HTTP="http";
	public static final String SCHEMA_HTTPS_WITH_COLON="https:";
	public static final String SCHEMA_HTTP_WITH_COLON="http:";
	/**
	 * Standard Java networking system-property names for HTTP and HTTPS proxy host and port.
	 */
	public static final String HTTP_PROXY_HOST="http.proxyHost";
	public static final String HTTP_PROXY_PORT="http.proxyPort";
	public static final String HTTPS_PROXY_HOST="https.proxyHost";
	public static final String HTTPS_PROXY_PORT="https.proxyPort";
	/**
	 * 1080 is the well-known SOCKS port.
	 */
	public static final int SOCKS_PROXY_TCP_PORT = 1080;
	public static final String CAMPAIGN ="campaign";
	public static final int SIGNIN_KEY_LENGTH =2;
	public static final String PATH_SLASH ="/";
	/**
	 * 25 * 60 * 1000 = 1,500,000 ms, or 25 minutes; the product is computed as int and fits before
	 * widening to long.
	 */
	public static final long JWT_TOKEN_INTERVAL =25*60*1000;
	/**
	 * Android's connectivity-change broadcast action string.
	 */
	public static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE="android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Codes are Strings, not ints, so compare them with equals rather than ==.
	 */
	public static final String CODE_QUOTA_LEFT ="201";
	public static final String CODE_QUOTA_EXHAUSTED ="202";
	public static final String CODE_NEW_MANIFEST_DOWNLOAD ="301";
	public static final String CODE_SOCKET_TIMEOUT ="106";
	public static final String CODE_WIFI_STARTED ="104";
	public static final String CODE_QUTOA_CHECK ="401";
	public static final String CODE_QUOTA_CHECK_ERROR ="402";
	public static final String CODE_MANIFESTS_REMOVED ="501";
	public static final String CODE_SINGLE_MANIFEST_REMOVED ="502";
	public static final String CODE_SINGLE_MANIFEST_REMOVED_FAILED ="503";
	public static final String CODE_SIM_SIM="602";
	public static final String CODE_WIFI_SIM="601";
	public static final String CODE_SIM_ELIGIBLE="603";
	public static final String CODE_SIM_NOT_ELIGIBLE="604";
	public static final String CODE_SIM_NOT_ELIGIBLE_INITIAL="605";
	public static final String KEY_MESSAGE ="message";
	public static final String KEY_CODE ="code";
	public static final String KEY_QUOTA ="quota";
	public static final String SCHEMA_HTTPCLIENT ="HTTPCLIENT";
    /**
     * 5 * 60 * 1000 = 300,000 ms, or 5 minutes.
     */
    public static final long QUOTA_TOKEN_INTERVAL=5*60*1000;
    public static final String FAILED_TX="failedTx";
    public static final int WRAPPER_NEW_CLIENT =1;
    public static final int WRAPPER_SAME_CLIENT =2;

	public static final String TAG = "InfinitySdk";
	/**
	 * USER_AGENT and KEEP_ALIVE are header names, while CONTENT_TYPE holds a media-type value.
	 */
	public static final String USER_AGENT = "User-Agent";
	public static final String KEEP_ALIVE = "Keep-Alive";
	public static final String CONTENT_TYPE = "text/plain";
	/**
	 * 1024 * 1024 = 1,048,576 bytes, one mebibyte.
	 */
	public static final int NETWORK_READ_BUFFER_SIZE_IN_BYTES = 1024 * 1024;
	public static final String ERROR = "error";
	public static final String HEADER_UDID = "UDID";
	/**
	 * Charset name accepted by String and stream encoding APIs.
	 */
	public static final String UTF = "UTF-8";
	/**
	 * Ends with ": " so the failure detail can be appended directly.
	 */
	public static final String FAILED_TO_SET_HTTP_PROXY ="failed to set HTTP proxy: ";
	/**
	 * Standard HTTP status codes 400, 403 and 500.
	 */
	public static final int HTTP_STATUS_BAD_REQUEST = 400;
	public static final int HTTP_STATUS_FORBIDDEN = 403;
	public static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;
	public static final int CAMPAIGN_PRIORITY_LOWEST = 999;
	/**
	 * A string code like the CODE_ values, despite the different prefix.
	 */
	public static final String ACCES_DATA_NULL="504";
	/**
	 * DESCRIPTION and FOR are padded with spaces so they join other text without extra separators.
	 */
	public static final String DESCRIPTION=" Description ";
	public static final String FOR=" for ";
	/**
	 * Begins with a dot, so appending it to a prefix forms a dotted action name.
	 */
	public static final String ACTION=".infinitysdk.USER_ACTION";
	
}
