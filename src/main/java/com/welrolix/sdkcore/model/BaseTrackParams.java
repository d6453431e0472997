package com.welrolix.sdkcore.model;

import android.net.Uri;

import java.util.Map;

/**
 * Where tracked events are sent: the base address (its query is cleared before each event) and
 * the headers of the tracking request.
 */
public class BaseTrackParams {
    private Uri.Builder baseUri;
    private Map<String, String> headers;

    public Uri.Builder getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(Uri.Builder baseUri) {
        this.baseUri = baseUri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
