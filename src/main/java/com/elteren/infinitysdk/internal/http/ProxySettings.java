package com.elteren.infinitysdk.internal.http;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.LogData;
import com.elteren.infinitysdk.internal.utils.AppConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Static helpers that point the app's HTTP stack and WebView at a proxy and back, choosing a
 * reflection route by API level. The only state is one static flag, so the class has no instances.
 */
public class ProxySettings extends AppConstants {
    private static final String ANDROID_NET_PROXY_PROPERTIES = "android.net.ProxyProperties";
    /**
     * True while no proxy is applied. setProxy clears it and removeWebViewProxy sets it again, so
     * each call acts only from the opposite state.
     */
    private static boolean proxydisabled = true;

    private ProxySettings() {
    }

    /**
     * Applies the proxy once. A second call while a proxy is active changes nothing and returns
     * false, the current flag. The flag is cleared before the attempt, so a failed attempt still
     * counts as active until removeWebViewProxy runs.
     */
    public static boolean setProxy(WebView wv, String host, int port, Context context) {
        if (proxydisabled) {
            proxydisabled = false;
            // The ICS and JB routes reach the WebView's own bridge object. From API 19 on, only
            // process-wide system properties plus a proxy-change broadcast are used, so the
            // WebView argument is ignored there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return setProxyICS(wv, host, port);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return setProxyJB(wv, host, port);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                return setKitKatWebViewProxy(context, host, port);
            } else {
                return setLollipopWebViewProxy(context, host, port);
            }
        } else {
            return proxydisabled;
        }
    }

    /**
     * Walks WebView to WebViewCore to BrowserFrame to JWebCoreJavaBridge through private members,
     * then hands updateProxy a ProxyProperties with no exclusion list. Any missing class, field or
     * method lands in the catch and returns false.
     */
    private static boolean setProxyICS(WebView webview, String host, int port) {
        try {
            Log.d("InfinitySdk", "Setting proxy with 4.0 API.");
            Class jwcjbClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class<?> proxyPropertiesClass = Class.forName(ANDROID_NET_PROXY_PROPERTIES);
            Class webviewClass = Class.forName("android.webkit.WebView");
            Class webviewcClass = Class.forName("android.webkit.WebViewCore");
            Class browserFrameC = Class.forName("android.webkit.BrowserFrame");
            Method updateProxyInstance = jwcjbClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);
            Field mWebViewCoreField = webviewClass.getDeclaredField("mWebViewCore");
            Field mBrowserFrameField = webviewcClass.getDeclaredField("mBrowserFrame");
            // sJavaBridge is read through an instance; Field.get ignores the instance for a static
            // field.
            Field sJavaBridgeField = browserFrameC.getDeclaredField("sJavaBridge");
            Object myWebViewCore = getFieldValueSafely(mWebViewCoreField, webview);
            Object myBrowserFrame = getFieldValueSafely(mBrowserFrameField, myWebViewCore);
            Object myjwcjb = getFieldValueSafely(sJavaBridgeField, myBrowserFrame);
            Constructor<?> constructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
            Object myProxyProperties = constructor.newInstance(host, port, null);
            updateProxyInstance.invoke(myjwcjb, myProxyProperties);
            Log.d("InfinitySdk", "Setting proxy with 4.0 API successful!");
            return true;
        } catch (Exception e) {
            Log.e("InfinitySdk", "failed to set HTTP proxy: ", e);
        }
        return false;
    }

    /**
     * Same chain as setProxyICS, but on 4.1 to 4.3 the WebView internals live in WebViewClassic,
     * obtained through its static fromWebView.
     */
    private static boolean setProxyJB(WebView webview, String host, int port) {
        Log.d("InfinitySdk", "Setting proxy with 4.1 - 4.3 API.");
        try {
            String webViewClassName = "android.webkit.WebView";
            Class webViewClass = Class.forName(webViewClassName);
            Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Class proxyPropertiesClass = Class.forName(ANDROID_NET_PROXY_PROPERTIES);
            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Class jwcjbClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method fromWebView = webViewClassicClass.getDeclaredMethod("fromWebView", webViewClass);
            Object webViewClassic = fromWebView.invoke(null, webview);
            Field mWebViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            Object mWebViewCoreFieldObject = getFieldValueSafely(mWebViewCoreField, webViewClassic);
            Field mBrowserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object mBrowserFrame = getFieldValueSafely(mBrowserFrameField, mWebViewCoreFieldObject);
            Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, mBrowserFrame);

            Constructor<?> constructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
            Object proxyPropertiesObject = constructor.newInstance(host, port, null);

            Method updateProxyMethod = jwcjbClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);
            updateProxyMethod.invoke(sJavaBridge, proxyPropertiesObject);
            Log.d("InfinitySdk", "Setting proxy with 4.1 - 4.3 API successful!");
            return true;
        } catch (Exception e) {
            Log.e("InfinitySdk", "Setting proxy with >= 4.1 API failed with error: ", e);
        }
        return false;
    }

    /**
     * Sets the JVM proxy properties, then calls onReceive with a PROXY_CHANGE intent on every
     * registered receiver whose class name contains ProxyChangeListener, so listeners reread those
     * properties. The properties stay set even when the reflection fails and false is returned.
     */
    private static boolean setKitKatWebViewProxy(Context appContext, String host, int port) {
        final String CLASS_NAME = "android.app.Application";
        Class applicationClass;
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
        Field loadedApkField, receiversField;
        Object loadedApk;
        try {
            applicationClass = Class.forName(CLASS_NAME);
            loadedApkField = applicationClass.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            loadedApk = loadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            receiversField = loadedApkClass.getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            // mReceivers maps each context to its own map of receivers; the receivers are the
            // inner keys.
            ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class,Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException |
                IllegalAccessException | IllegalArgumentException |
                NoSuchMethodException | InvocationTargetException e) {
            Log.e("InfinitySdk", "failed to set HTTP proxy: ", e);
            return false;
        }
    }

    /**
     * Acts only when a proxy is active. Logging and server reporting happen only when an app
     * context exists. A NullPointerException anywhere in that block is taken to mean the SDK state
     * was already cleared, and the broadcast still runs. Returns true afterwards.
     */
    public static boolean removeWebViewProxy(Context context) {
        if (!proxydisabled) {
            try {
                if (InfinitySdk.getSdk().getAppContext() != null) {
                    String time = String.valueOf(System.currentTimeMillis());
                    String udid = "";
                    LogData logData = new LogData("Proxy removed.", time, udid, null, InfinitySdk.getSdk().getBestCampaign().toString()
                            , "error", " shouldInterceptRequest Url without proxy.");
                    InfinitySdk.getSdk().writeToLog(logData);
                    InfinitySdk.getSdk().sendLogToServer();
                }
                InfinitySdk.getSdk().removeProxyProperties();
            } catch (NullPointerException e) {
                Log.d("InfinitySdk", "proxy removed already");
            }
            // Resends PROXY_CHANGE so listeners pick up whatever system properties are now in
            // place; this method does not clear them itself.
            applyReflection23(context);
            proxydisabled = true;
        }
        return proxydisabled;

    }

    public static boolean isProxydisabled() {
        return proxydisabled;
    }

    /**
     * Always returns true, because reflection failures inside applyReflection23 are only logged.
     * The port is written as decimal text, so 8080 becomes "8080".
     */
    public static boolean setLollipopWebViewProxy(Context context, String hostName, int port) {
        java.util.Properties properties = System.getProperties();
        properties.setProperty("http.proxyHost", hostName);
        properties.setProperty("http.proxyPort", port + "");
        properties.setProperty("https.proxyHost", hostName);
        properties.setProperty("https.proxyPort", port + "");
        applyReflection23(context);
        return true;
    }

    /**
     * Unlike setKitKatWebViewProxy, this matches receivers that hold a field whose type name
     * contains ProxyChangeListener. The break fires onReceive at most once per receiver.
     */
    private static void applyReflection23(final Context appContext) {
        try {
            Class applicationClass = Class.forName("android.app.Application");
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mLoadedApkField.setAccessible(true);
            mReceiversField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(appContext);
            ArrayMap mReceivers = (ArrayMap) mReceiversField.get(mLoadedApk);
            for (Object receiver : mReceivers.values()) {
                for (Object rec : ((ArrayMap) receiver).keySet()) {
                    Class clazz = rec.getClass();
                    for (Field field : clazz.getDeclaredFields()) {
                        boolean foundName = field.getType().getName().contains("ProxyChangeListener");
                        if (foundName) {
                            Method m = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                            Intent i = new Intent();
                            i.setAction("android.intent.action.PROXY_CHANGE");
                            m.invoke(rec, appContext, i);
                            break;
                        }
                    }
                }
            }

        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException |
                NoSuchMethodException | InvocationTargetException e) {
            Log.d("enableProxyThroughOrbot", "Exception: " + e);
        }
    }

    /**
     * Restores the previous accessible flag so the Field is left as it was found after a
     * successful read.
     */
    private static Object getFieldValueSafely(final Field field, final Object instance) throws IllegalArgumentException, IllegalAccessException {
        boolean wasAccessible = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(instance);
        field.setAccessible(wasAccessible);
        return result;
    }
}
