package com.daltetra.android.http;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Synchronous HTTP(S) calls for APIConnector, run on the caller's worker thread. Each returns the
 * response body decoded as UTF-8, or null on any failure, which callers take as offline.
 */
public class RestClient {

    private static final String TAG = "RestClient";

    /**
     * The application context, set by ApplicationEx.onCreate.
     */
    public static Context context;

    public static String restGet(String url, ArrayList<NameValuePair> params, ArrayList<NameValuePair> headers) {
        HttpGet request = new HttpGet(url + combineParams(params));
        addHeaders(request, headers);
        return executeRequest(request);
    }

    /**
     * The body is sent as UTF-8 text. The caller's Content-Type header is kept: the entity's own
     * type is used only when the request has none.
     */
    public static String restPost(String url, ArrayList<NameValuePair> params, ArrayList<NameValuePair> headers, String body) {
        HttpPost request = new HttpPost(url + combineParams(params));

        if (body != null)
            request.setEntity(new StringEntity(body, "UTF-8"));
        addHeaders(request, headers);
        return executeRequest(request);
    }

    /**
     * For a="x y" and b="1" this gives "?a=x+y&b=1"; null or empty params give "".
     */
    private static String combineParams(ArrayList<NameValuePair> params) {
        String combinedParams = "";
        if (params != null && !params.isEmpty()) {
            combinedParams += "?";
            for (NameValuePair p : params) {
                String paramString = "";
                try {
                    paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8").replace(' ', '+');
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG, "combineParams: " + e.toString());
                }

                if (combinedParams.length() > 1) {
                    combinedParams += "&" + paramString;
                } else {
                    combinedParams += paramString;
                }
            }
        }
        return combinedParams;
    }

    private static void addHeaders(HttpUriRequest request, ArrayList<NameValuePair> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (NameValuePair h : headers) {
                request.setHeader(h.getName(), h.getValue());
            }
        }
    }

    /**
     * A new client is made for each request and its connection manager is shut down in finally,
     * after the body has been read. The body is returned whatever the status code.
     */
    private static String executeRequest(HttpUriRequest request) {
        HttpClient client = createHttpClient();
        try {
            HttpResponse httpResponse = client.execute(request);

            if (httpResponse.getEntity() != null)
                return EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
        } catch (Exception e) {
            Log.d(TAG, "executeRequest: " + e.toString());
        } finally {
            if (client != null && client.getConnectionManager() != null)
                client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Allows 6000 ms to connect and 20000 ms between reads. Plain HTTP uses port 80, and HTTPS
     * uses port 443 with the default SSL socket factory.
     */
    private static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(params, 6000);
        HttpConnectionParams.setSoTimeout(params, 20000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(ccm, params);
    }
}
