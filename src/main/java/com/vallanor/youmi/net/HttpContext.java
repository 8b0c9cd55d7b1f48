/*
 * Lazily builds one shared DefaultHttpClient and hands it to each new HttpConnection, together
 * with two server URLs. Each HttpConnection is new, but the client, its connections and its
 * cookies are reused by all of them.
 */
package com.vallanor.youmi.net;

import com.vallanor.youmi.app.App;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpContext {

    /**
     * Milliseconds: 10 seconds to connect and 10 seconds of read inactivity.
     */
    private static final int TIMEOUT = 10 * 1000;
    private static int TIMEOUT_SOCKET = 10 * 1000;

    private static DefaultHttpClient _httpClient = null;

    public static DefaultHttpClient getHttpClient() {
        if (_httpClient == null) {
            BasicHttpParams httpParameters = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
            httpParameters.setParameter("charset", "UTF-8");

            // Create an HttpClient with the ThreadSafeClientConnManager.
            // This connection manager must be used if more than one thread will
            // be using the HttpClient.
            SchemeRegistry schReg = new SchemeRegistry();
            // Only plain "http" on port 80 is registered, so URLs with any other scheme cannot be
            // executed by this client.
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            _httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, schReg), httpParameters);
            _httpClient.setCookieStore(new HttpCookieStoreImp());
        }
        return _httpClient;
    }

    public static String getHost() {
        // Read again on every call, so a changed server IP takes effect for connections created
        // afterwards.
        return "http://" + App.getServerIp() + "/jdw";
    }

    public static HttpConnection getConnection() {
        // The evaluate URL ends in "?" because HttpConnection appends query pairs directly after
        // it.
        return new HttpConnection(getHttpClient(), getHost(), "http://" + App.getServerIp() + "/api/v1/question.ashx?");
    }


}
