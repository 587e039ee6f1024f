/*
 * Creates a Retrofit RestApi bound to the backend endpoint, with Gson conversion and the default
 * bearer headers added to each request. An OkHttp authenticator answers a 401 by refreshing the
 * stored token under the shared session lock and resending the call.
 */
package com.dalderel.letsapp.api;

import android.content.Context;

import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.net.HttpUtils;
import com.dalderel.letsapp.net.OkHttpAsyncTask;
import com.dalderel.letsapp.util.PreferencesHelper;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.Proxy;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Builds the Retrofit client of the backend's REST API
 */
public class Api {

    private final Context mContext;

    private Api(Context context) {
        mContext = context;
    }

    public static Api with(Context context) {
        return new Api(context);
    }

    /**
     * @return the API as the signed-in user, with the headers of {@link HttpUtils#executePostLoginTask}; a call
     * answered 401 refreshes the token as {@link OkHttpAsyncTask} does and is retried once with the new one
     */
    public RestApi postLogin() {
        OkHttpClient client = HttpUtils.getOkHttpClient();
        client.setAuthenticator(new Authenticator() {
            @Override
            public Request authenticate(Proxy proxy, Response response) {
                // Without a context the stored token can't be read, so the 401 is passed on
                // without a retry.
                if (mContext == null) {
                    return null;
                }
                // Holding OkHttpAsyncTask.sSessionLock keeps parallel 401s from refreshing at
                // once. The header check inside it sees a token that another call has already
                // replaced.
                synchronized (OkHttpAsyncTask.sSessionLock) {
                    // the stored token refused: refreshed once; a call sent before another call's refresh is only retried
                    if (("Bearer " + accessToken()).equals(response.request().header("Authorization"))
                            && (response.priorResponse() != null || OkHttpAsyncTask.refreshToken(mContext).getResponseCode() / 100 != 2)) {
                        // Trace: take a first 401 whose header holds the stored token and that has
                        // no prior response. It refreshes; a 200 gives 200 / 100 = 2 and falls
                        // through to the retry, while a 401 gives 4 and stops here. A retried call
                        // refused again has a prior response, so it stops without a second
                        // refresh.
                        return null;
                    }
                }
                // Reads the token again after any refresh, so the resent request carries the
                // newest one.
                return response.request().newBuilder().header("Authorization", "Bearer " + accessToken()).build();
            }

            @Override
            public Request authenticateProxy(Proxy proxy, Response response) {
                // Proxy authentication challenges get no answer.
                return null;
            }
        });
        return new RestAdapter.Builder()
                .setEndpoint(AppConfig.getBackendUrl())
                .setClient(new OkClient(client))
                .setConverter(new GsonConverter(GsonHelper.getGson()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(final RequestFacade request) {
                        // Adapts Retrofit's request to the HttpAsyncTask shape that
                        // addDefaultApiHeaders expects, so each header it adds lands on the
                        // outgoing call.
                        HttpUtils.addDefaultApiHeaders(mContext, new HttpUtils.HttpAsyncTask() {
                            @Override
                            public void addHeader(String key, String value) {
                                request.addHeader(key, value);
                            }

                            @Override
                            public void run(Object... params) {
                                // Retrofit runs the call
                            }
                        }, HttpUtils.AUTH_MODE_BEARER);
                    }
                })
                .build()
                .create(RestApi.class);
    }

    /**
     * Null when no token has been stored.
     */
    private String accessToken() {
        return PreferencesHelper.getStringPreference(mContext, "oauth_access_token_0", null);
    }
}
