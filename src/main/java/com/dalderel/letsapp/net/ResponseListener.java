package com.dalderel.letsapp.net;

import com.dalderel.letsapp.data.LoadingTaskUiParams;

/**
 * ResponseListener provides two callbacks for request completion
 * 	onSuccess(int) : code is within the successful range [200-300),
 *    onFailure(int) : code is outside the successful range,
 * The request will always get one of these callbacks invoked during execution.
 * The subclass should implement both methods to provide the best user experience.
 * 
 */
public interface ResponseListener {
	
	public abstract void onStart(int id, String route,
                                 LoadingTaskUiParams params);
	
	public abstract void onFinish(int id, String route,
                                  String response, int statusCode,
                                  LoadingTaskUiParams params,
                                  boolean isFromCache);	
	
	public abstract void onSuccess(int id, String route,
                                   String response, LoadingTaskUiParams params, boolean isFromCache);
	
	public abstract void onFailure(int id, String route,
            String response, int statusCode, LoadingTaskUiParams params, boolean isFromCache);
	

}
