/*
 * AsyncTask that sends one form-encoded POST and passes the response body to a TestEventListener.
 * doInBackground runs the request off the UI thread and returns null for every kind of failure.
 * onPostExecute, on the UI thread, turns that null into an empty string with success false, so the
 * listener never receives null.
 */
package com.lanteTec.android.lanteTec.network;

import android.content.Context;
import android.os.AsyncTask;

import com.lanteTec.android.lanteTec.listeners.TestEventListener;
import com.lanteTec.android.lanteTec.utils.AppUtils;
import com.lanteTec.android.lanteTec.utils.AppUtils.LogLevel;
import com.lanteTec.android.lanteTec.utils.AppUtils.RequestType;

import http.request.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs the parameters form-encoded to the URL and hands the answer's body to the listener on the
 * UI thread, or "" and false when the request fails.
 */
public class ApiTask extends AsyncTask<Void, Void, String> {
    private final String url;
    private final RequestParams params;
    private final RequestType requestType;
    private final TestEventListener listener;

    public ApiTask(Context context, String url, RequestParams params, RequestType requestType, TestEventListener listener) {
        this.url = url;
        this.params = params;
        this.requestType = requestType;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput has to be set before getOutputStream, or the connection will not send a
            // request body.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The form body is whatever params.toString() returns, written as UTF-8; closing
                // the stream ends the body before the response code is read.
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, other 2xx codes included, counts as a failure, and the
            // body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The bytes are decoded only after the whole body has arrived, so a multi-byte UTF-8
            // character split across two buffers stays whole.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Every exception, from a malformed URL to a failed read, is logged with the request
            // type and URL and becomes the same null failure.
            AppUtils.log(LogLevel.ERROR, "ApiTask", requestType + " " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onTaskResult(result == null ? "" : result, requestType, result != null);
    }
}
