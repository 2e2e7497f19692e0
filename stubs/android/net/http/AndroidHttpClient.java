package android.net.http;

import org.apache.http.client.HttpClient;

/** Stand-in for Android's legacy AndroidHttpClient, which Volley.newRequestQueue names; see HttpClient. */
public final class AndroidHttpClient implements HttpClient {
}
