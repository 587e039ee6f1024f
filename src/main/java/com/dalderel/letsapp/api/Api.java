package com.dalderel.letsapp.api;

import android.content.Context;

import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.net.HttpUtils;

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
     * @return the API as the signed-in user, with the headers of {@link HttpUtils#executePostLoginTask}
     */
    public RestApi postLogin() {
        return new RestAdapter.Builder()
                .setEndpoint(AppConfig.getBackendUrl())
                .setClient(new OkClient(HttpUtils.getOkHttpClient()))
                .setConverter(new GsonConverter(GsonHelper.getGson()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(final RequestFacade request) {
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
}
