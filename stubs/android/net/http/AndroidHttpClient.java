package android.net.http;

import org.apache.http.client.HttpClient;

/**
 * Stand-in for Android's legacy AndroidHttpClient, absent from SDK 35: Volley.newRequestQueue
 * names it in a branch never taken on SDK 9 and later, and the JVM's verifier loads it to check
 * that it is an HttpClient. No member is called.
 */
public abstract class AndroidHttpClient implements HttpClient {
}
