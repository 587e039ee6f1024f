/*
 * Wraps a single HttpURLConnection opened through a process-wide OkUrlFactory. The constructor
 * opens the connection; setMethod, setHeader and setParams configure it; run sends the body, reads
 * the status and body, and records whether the reply came from the cache. Results are then read
 * through getResponseCode, getResponse and isFromCache. Exceptions inside run are caught, and
 * transport errors become code -1 with an empty body. A connection can only be sent once, so a
 * retry builds a new instance.
 */
package com.dalderel.letsapp.net;

import android.content.Context;
import android.os.Bundle;

import com.dalderel.letsapp.util.Logr;
import com.squareup.okhttp.OkUrlFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OkHttpRequest {

    /**
     * Created by the first constructor call and shared afterwards, so every request uses the same
     * OkHttp client and its timeouts.
     */
    private static OkUrlFactory okUrlFactory;
    private int mResponseCode;
    private String mResponseBody;
    private HttpURLConnection mConnection;
    private String mUri;
    private HttpEntity mRequestEntity;
    private String mMethod;
    private boolean mIsFromCache;

    public OkHttpRequest(String uri) {

        super();
        synchronized (this) {
            if (okUrlFactory == null) {
                okUrlFactory = new OkUrlFactory(HttpUtils.getOkHttpClient());
            }

        }
        this.mUri = uri;

        try {
            mConnection = okUrlFactory.open(new URL(mUri));
        } catch (MalformedURLException e) {

            e.printStackTrace();
        }


    }

    public void enableCaching(Context context) {
    }

    public String getUri() {
        return mUri;
    }

    /**
     * HttpURLConnection rejects PATCH with a ProtocolException, so PATCH is sent as POST with an
     * X-HTTP-Method-Override header. getMethod still returns PATCH, so a copy re-applies the
     * override.
     */
    public void setMethod(String method) {

        this.mMethod = method;
        try {
            if (mMethod.equalsIgnoreCase("PATCH")) {
                mConnection.setRequestMethod("POST");
                mConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                mConnection.setRequestMethod(mMethod);
            }
        } catch (ProtocolException e) {

            e.printStackTrace();
        }


    }

    public String getMethod() {
        return mMethod;
    }

    public void setHeader(String key, String value) {

        // Credentials are not written to the log
        String loggedValue = "Authorization".equalsIgnoreCase(key) ? "****" : value;
        Logr.d("com.dalderel.letsapp", "Setting header " + key + " :" + loggedValue);
        mConnection.setRequestProperty(key, value);

    }

    public void run() {
        // Without a connection, nothing is sent, and the code stays 0 and the body null.
        if (mConnection != null) {

            Logr.d("com.dalderel.letsapp", "Building Http Request " + mMethod.toUpperCase() + " " + mUri);
            mConnection.addRequestProperty("Cache-Control", "public, max-age=360000"); //Todo we should honour caching
            try {
                // setDoOutput must be set before getOutputStream. Without an entity, no body is
                // written.
                if (mRequestEntity != null) {
                    mConnection.setDoOutput(true);
                }


                if (mRequestEntity != null) {
                    OutputStream outputStream = mConnection.getOutputStream();
                    mRequestEntity.writeTo(outputStream);
                    outputStream.close();
                }

                // This call performs the exchange; any failure from here on is handled by the
                // catch blocks below.
                mResponseCode = mConnection.getResponseCode();

                String responseSource = mConnection.getHeaderField("OkHttp-Response-Source");


                // The header value decides the cache flag; see parseResponseSourceHeader for the
                // accepted forms.
                mIsFromCache = parseResponseSourceHeader(responseSource);

                Logr.i("com.dalderel.letsapp", "Http Route " + mUri + " - Response Result (" + String.valueOf(mResponseCode) + ") " + mConnection.getResponseMessage());

                Map<String, List<String>> headers = mConnection.getHeaderFields();
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    Logr.i("NET", "Header " + header.getKey() + ": " + header.toString());
                }

                InputStream in;

                // Non-2xx replies carry their body on the error stream, because getInputStream
                // throws for 4xx and 5xx. A null stream leaves mResponseBody unchanged.
                if (mResponseCode < 200 || mResponseCode >= 300) {
                    in = mConnection.getErrorStream();
                } else {
                    in = mConnection.getInputStream();
                }

                if (in != null) {
                    byte[] byteResponse = readFully(in);
                    mResponseBody = new String(byteResponse, "UTF-8");
                    Logr.v("com.dalderel.letsapp", mResponseBody);
                }


            } catch (FileNotFoundException e) {
                // The status already read is kept; only the body is emptied.
                mResponseBody = "";
                Logr.w("com.dalderel.letsapp", "No response body");
            } catch (ConnectTimeoutException e) {
                // Transport failures set code -1, which lies outside 200 to 299, so listeners
                // receive onFailure.
                mResponseCode = -1;
                mResponseBody = "";
                Logr.e("com.dalderel.letsapp", "Connection Timeout - " + e.getMessage());
            } catch (ConnectException e) {
                mResponseCode = -1;
                mResponseBody = "";
                Logr.e("com.dalderel.letsapp", "Connection Not Available - " + e.getMessage());
            } catch (SocketTimeoutException e) {
                mResponseCode = -1;
                mResponseBody = "";
                Logr.e("com.dalderel.letsapp", "Connection Timeout - " + e.getMessage());
            } catch (SocketException e) {
                mResponseCode = -1;
                mResponseBody = "";
                Logr.e("com.dalderel.letsapp", "Communication Error, Received No Response", e);
            } catch (Exception e) {
                mResponseCode = -1;
                mResponseBody = "";
                Logr.e("com.dalderel.letsapp", "Communication Error, Received No Response", e);
            }


        }
    }

    /**
     * Returns true if the response was fetched from cache
     */
    static boolean parseResponseSourceHeader(String header) {
        if (header == null) {
            return false;
        }
        // Examples: "CACHE 200" gives true. "CONDITIONAL_CACHE 304" gives true. "CONDITIONAL_CACHE
        // 200" and "NETWORK 200" give false. A non-numeric code after CONDITIONAL_CACHE gives
        // false.
        String[] parts = header.split(" ", 2);
        if ("CACHE".equals(parts[0])) {
            return true;
        }
        try {
            return parts.length != 1
                    && "CONDITIONAL_CACHE".equals(parts[0])
                    && Integer.parseInt(parts[1]) == HttpURLConnection.HTTP_NOT_MODIFIED;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isFromCache() {
        return mIsFromCache;
    }


    public String getResponse() {
        return mResponseBody;
    }

    public int getResponseCode() {
        return this.mResponseCode;
    }


    byte[] readFully(InputStream in) throws IOException {
        // Buffers the whole body in memory, reading 1024-byte chunks until read returns -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public void setParams(JSONObject httpParams) {
        // Sets the entity directly rather than through setEntity, so no Content-Length header is
        // added here.
        setHeader("Content-Type", "application/json");
        try {
            mRequestEntity = new StringEntity(httpParams.toString(), "utf-8");
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

    public void setParams(String paramsString) {
        try {
            // setEntity copies the entity's own content type into the Content-Type header.
            setEntity(new StringEntity(paramsString, "utf-8"));
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param contentType use to set content type header to define if media type or application type
     * @example - application/json , application/vnd.mateegy+json
     */
    public void setParams(String paramsString, String contentType) {
        try {
            setEntity(new StringEntity(paramsString, "utf-8"));
            // Set after setEntity, so this explicit type replaces the entity's default.
            setHeader("Content-Type", contentType);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }


    public void setParams(MultipartEntityBuilder multipartEntityBuilder) {
        setEntity(multipartEntityBuilder.build());
    }

    private void setEntity(HttpEntity httpEntity) {
        mRequestEntity = httpEntity;
        setHeader("Content-Type", mRequestEntity.getContentType().getValue());
        // Content-Length is sent only for a known positive length; for 0 or -1 (unknown) it is
        // omitted.
        if (mRequestEntity.getContentLength() > 0L) {
            setHeader("Content-Length", String.valueOf(mRequestEntity.getContentLength()));
        }
    }

    public void setParams(Bundle params) {
        try {
            // Form-encoded body set directly, so no Content-Type header is added here.
            mRequestEntity = new StringEntity(getUrlEncodedParams(params), "utf-8");
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value is converted with toString, and a null value becomes a bare key. Example: {a=1,
     * b=null} encodes to a=1&b, in the Bundle's key order. If formatting throws, an empty string
     * is returned.
     */
    public static String getUrlEncodedParams(Bundle params) {
        String formEncodedParams = "";
        List<NameValuePair> vParams = new ArrayList<NameValuePair>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value != null) {
                vParams.add(new BasicNameValuePair(key, value.toString()));
            } else {
                vParams.add(new BasicNameValuePair(key, null));
            }
        }
        try {
            formEncodedParams = URLEncodedUtils.format(vParams, "utf-8");
            Logr.d("com.dalderel.letsapp", "Encoded Request Params: " + formEncodedParams);
        } catch (Exception e) {
            Logr.e("com.dalderel.letsapp", e.getMessage());
        }
        return formEncodedParams;
    }


}
