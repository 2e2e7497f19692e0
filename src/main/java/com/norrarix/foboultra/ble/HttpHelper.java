/*
 * Builds HTTPS URLs and sends JSON requests through one shared Volley queue that is created
 * lazily. It can also install a bundled certificate as the trust anchor for the default
 * HttpsURLConnection socket factory. postJson and sendRequest only enqueue the request. Results
 * arrive later on the given listeners, and a true return means queued, not delivered. After the
 * install first succeeds, the sslInstalled flag makes later calls do nothing.
 */
package com.norrarix.foboultra.ble;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class HttpHelper {
    /**
     * Set only after the certificate loaded and the socket factory was replaced, so a failed
     * attempt runs again on the next call.
     */
    private static boolean sslInstalled;
    private static RequestQueue requestQueue;

    public static URL buildUrl(String host, int port, String path) {
        URL url = null;

        try {
            url = new URL("https://" + host + ":" + port + "/" + path);
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        }

        return url;
    }

    /***
     * Get the global Volley request queue
     *
     * @return      The Volley request queue
     */
    public static RequestQueue getRequestQueue() {
        // Created on first use with the application context, then reused by every later request.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(FoboApplication.getContext());
        }

        return requestQueue;
    }


    public static boolean postJson(URL url, JSONObject post, Response.Listener<JSONObject> onPostCallback, Response.ErrorListener onErrorCallback) {

        return sendRequest(JsonObjectRequest.Method.POST, url, post, onPostCallback, onErrorCallback);

    }


    public static boolean sendRequest(int method, URL url, JSONObject post, Response.Listener<JSONObject> onPostCallback, Response.ErrorListener onErrorCallback) {

        // A null URL, which buildUrl returns on failure, gives false and nothing is queued.
        if (url == null) {
            return false;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url.toString(), post, onPostCallback, onErrorCallback);
        // Sets a 10000 ms timeout, zero retries and a backoff multiplier of 1.0. Each request gets
        // a single attempt, and onErrorCallback runs if no response comes within ten seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));

        getRequestQueue().add(jsonRequest);  /** add the request object to the queue to be executed **/

        return true;

    }

    /**
     * Install the bundled server certificate (TLS cert) as the trusted certificate
     *
     * @param context
     */
    public static void installTrustedCertificate(Context context) {

        try {

            if (!sslInstalled) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty keystore; setCertificateEntry needs a loaded
                // store.
                trustStore.load(null, null);

                // Load the certificate from the raw resources and set it to the SSL objects.
                X509Certificate cert = loadCertificate(FoboApplication.getContext());
                if (cert != null) {

                    // The trust store holds only this one certificate, so the resulting trust
                    // managers accept only chains that lead to it.
                    trustStore.setCertificateEntry("fobocloud", cert);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trustStore);
                    SSLContext sslcontext = SSLContext.getInstance("SSL");
                    sslcontext.init(null, tmf.getTrustManagers(), null);

                    // This is process-wide and affects every HttpsURLConnection created later that
                    // uses the default factory.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());

                    sslInstalled = true; // Set the global install boolean

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the TLS cert from our Raw resources and creates X509Certificate object
     */
    public static X509Certificate loadCertificate(Context ctx) {

        InputStream caInput = ctx.getResources().openRawResource(R.raw.fobocloud);

        X509Certificate cert = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // Leaves cert null if the resource does not parse as an X.509 certificate, and
            // installTrustedCertificate then skips the install.
            cert = (X509Certificate) cf.generateCertificate(caInput);
        } catch (CertificateException ce) {
            ce.printStackTrace();
        }

        return cert;
    }
}
