// Stand-in for the Facebook SDK 3 request task: answers its requests off the main thread, then calls their callbacks on it.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<>();
        for (Request request : mRequests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (int i = 0; i < mRequests.length; i++) {
            Request.Callback callback = mRequests[i].getCallback();
            if (callback != null) {
                callback.onCompleted(responses.get(i));
            }
        }
    }
}
