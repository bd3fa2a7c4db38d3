/*
 * Builds one shared Retrofit instance over an OkHttp client with a disk cache, persistent cookies
 * and 30-second timeouts, and hands out service implementations from it. getIns creates the
 * instance lazily on first use, and createService is then called on it, as Api.getDefault does. A
 * single interceptor is registered both as an application and as a network interceptor. It serves
 * cached responses when the device reports no network and rewrites Cache-Control headers on
 * responses.
 */
package com.torbetro.psyciotherapy.room.http;

import com.torbetro.psyciotherapy.room.MainApp;
import com.torbetro.psyciotherapy.room.utils.NetUtil;
import com.torbetro.psyciotherapy.room.utils.SDCardUtils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpClient {


    /**
     * HttpClient的单例
     */
    private static HttpClient mInstance = null;

    /**
     * Built once in the constructor. Every service from createService shares it and its OkHttp
     * client.
     */
    private Retrofit singleton;

    /**
     * The url argument only takes effect on the first call. Later calls return the existing
     * instance whatever url they pass.
     */
    public static HttpClient getIns(String url) {
        if (mInstance == null) {
            mInstance = new HttpClient(url);
        }
        return mInstance;
    }

    public static HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

        // 重写添加头信息 只是无网去缓存 有网的话都去重新进行刷新
    static Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = new Interceptor() {

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // When offline, FORCE_CACHE makes OkHttp answer from the disk cache. If no entry is
            // cached, the request fails with a 504.
            if (!NetUtil.checkNet(MainApp.getContext())) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
            }
            // Connectivity is checked again after proceeding, so the header rewrite follows the
            // network state at response time.
            okhttp3.Response originalResponse = chain.proceed(request);
            if (NetUtil.checkNet(MainApp.getContext())) {
                return originalResponse.newBuilder()
                        .header("Cache-Control", "Cache-Control:public,max-age=" + 0)
                        .removeHeader("Pragma")
                        .build();
            } else {
                // 60 * 60 * 24 * 28 = 2,419,200 seconds, so offline responses may be served up to
                // 28 days stale.
                return originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 28)
                        .build();

            }
        }
    };

    private HttpClient(String url) {
        final File baseDir = SDCardUtils.getCacheFile(MainApp.getContext());
        // 1024 * 1024 * 100 = 104,857,600 bytes, a 100 MiB limit for the cache directory returned
        // by SDCardUtils.
        final Cache cache = new Cache(baseDir, 1024 * 1024 * 100);
        // Cookie管理
        final PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(MainApp.getContext()));
        // The interceptor is added twice. As a network interceptor it rewrites responses before
        // they are cached, and as an application interceptor it applies FORCE_CACHE before the
        // cache is consulted.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addNetworkInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
                .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
                .cookieJar(cookieJar)
                .cache(cache)
                .build();

        // Writes null fields instead of dropping them, and skips final, transient and static
        // fields.
        Gson gsonNulls = new GsonBuilder()
                .serializeNulls().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

        singleton = new Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gsonNulls))
                .client(okHttpClient)
                .build();
    }


    /**
     * Retrofit generates an implementation of the given type. It must be an interface, or Retrofit
     * throws.
     */
    public <T> T createService(Class<T> service) {
        return singleton.create(service);
    }

}
