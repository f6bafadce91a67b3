/*
 * Callback through which ApiTask delivers each response, tagged with the RequestType that was
 * sent.
 */
package com.lanteTec.android.lanteTec.listeners;

import com.lanteTec.android.lanteTec.utils.AppUtils.RequestType;

/**
 * Receives an ApiTask's answer on the UI thread: the body, or "" and false when the request failed.
 */
public interface TestEventListener {
    void onTaskResult(String result, RequestType requestType, boolean success);
}
