package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley request whose response is the raw body bytes, used to download files such as the home
 * curation video. The given map is sent as the request's form parameters.
 */
public class ByteArrayRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final HashMap<String, String> params;

    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener,
                            Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        // A file download is not retried into a second copy of the same bytes.
        setShouldCache(false);
    }

    /** The tag by which RequestQueueManager.cancelByTag finds this request. */
    public void setRequestTag(String tag) {
        setTag(tag);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes these as the form body for POST and PUT; a null or empty map sends no
        // body.
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is handed on as raw bytes, with no charset decoding; the cache entry still
        // comes from the response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Without a listener the downloaded bytes are dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
