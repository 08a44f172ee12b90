/*
 * Holds process-wide networking state as statics: a Java CookieManager installed as the JVM
 * default cookie handler, the WebView cookie manager, a plain cookie string and a Volley request
 * queue. onCreate fills these in, so syncCookie and the getters rely on the application having
 * been created first. syncCookie copies the cookies the Java manager holds for a URL into the
 * WebView's store.
 */
package cn.velnebex.core.application;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class MujiApplication extends Application {
    public static CookieManager mJavaCookieManager;
    private static Context mContext;
    public static android.webkit.CookieManager mWebkitCookieManager;
    private static String cookie = "";
    private static RequestQueue queue;

    public MujiApplication() {
        // Points at this instance until onCreate replaces it with the application context.
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void updateCookie(String newCookie) {
        // Appends the text as given, with no separator added; only clearCookie empties it.
        cookie += newCookie;
    }

    public static String getCookie() {
        return cookie;
    }

    public static void clearCookie() {
        cookie = "";
    }

    public static CookieManager getCookieManager() {
        if (mJavaCookieManager == null) {
            mJavaCookieManager = new CookieManager();
            // Installing it as the default handler lets URL connections in this process store and
            // send cookies through it.
            CookieHandler.setDefault(mJavaCookieManager);
        }
        return mJavaCookieManager;
    }

    public static void syncCookie(Context context, String url) {
        CookieStore cookieStore = mJavaCookieManager.getCookieStore();
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
        }
        List<HttpCookie> cookies = cookieStore.get(uri);
        mWebkitCookieManager.setAcceptCookie(true);
        for (HttpCookie httpCookie : cookies) {
            // Rebuilds each cookie as a name=value string with explicit domain and path
            // attributes, then registers it under its domain.
            String cookieString = httpCookie.toString() + "; domain=" + httpCookie.getDomain() + "; path=" + httpCookie.getPath();
            mWebkitCookieManager.setCookie(httpCookie.getDomain(), cookieString);
        }
        // Writes the WebView cookies to persistent storage.
        mWebkitCookieManager.flush();
    }

    public static RequestQueue getRequestQueue() {
        return queue;
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        getCookieManager();
        Logger.addLogAdapter(new AndroidLogAdapter());
        mWebkitCookieManager = android.webkit.CookieManager.getInstance();
        mContext = getApplicationContext();
        queue = Volley.newRequestQueue(mContext);
    }
}
