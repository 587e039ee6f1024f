/*
 * Prepares API requests: it adds a versioned Accept header and an Authorization header to a task,
 * then starts it. Pre-login calls send Basic client credentials and mark the task as sessionless,
 * so a 401 reply starts no token refresh. Post-login calls send the stored access token as a
 * Bearer credential. It also builds an OkHttp client with a 10 s connect timeout and a 20 s read
 * timeout.
 */
package com.dalderel.letsapp.net;

import android.content.Context;

import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.util.PreferencesHelper;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpUtils {

	public static final int AUTH_MODE_APP = 160;
	public static final int AUTH_MODE_BEARER = 161;

	/**
	 * A null context leaves only the Accept header. In bearer mode, a missing stored token means
	 * no Authorization header is sent at all.
	 */
	public static void addDefaultApiHeaders(Context context, HttpAsyncTask okHttpAsyncTask, int authMode) {
		addApiInfoHeader(okHttpAsyncTask);
		if(context != null) {
			if(authMode == AUTH_MODE_BEARER) {
				String accessToken = PreferencesHelper.getStringPreference(context, "oauth_access_token_0", null);
				if(accessToken != null) {
					okHttpAsyncTask.addHeader("Authorization", "Bearer " + accessToken);
				}
			} else {
				okHttpAsyncTask.addHeader("Authorization","Basic " + AppConfig.getClientHash());
			}
		}
	}
	
	public static OkHttpClient getOkHttpClient() {

		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
		okHttpClient.setReadTimeout(20000, TimeUnit.MILLISECONDS);
		return okHttpClient;
	}

	public static void addApiInfoHeader(HttpAsyncTask okHttpAsyncTask) {
		okHttpAsyncTask.addHeader("Accept", "application/vnd.mateegy version=1");
	}

	public interface HttpAsyncTask {
		public void addHeader(String key, String value);
		public void run(Object... params);
	}
	
	public static void executePreLoginTask(OkHttpAsyncTask okHttpAsyncTask, Context context) {
	
		addDefaultApiHeaders(context, okHttpAsyncTask, AUTH_MODE_APP);
		okHttpAsyncTask.setHasSession(false);
		okHttpAsyncTask.run();
	}
	
	public static void executePostLoginTask(HttpAsyncTask okHttpAsyncTask, Context context) {
		HttpUtils.addDefaultApiHeaders(context, okHttpAsyncTask, HttpUtils.AUTH_MODE_BEARER);
		okHttpAsyncTask.run();
	}

}
