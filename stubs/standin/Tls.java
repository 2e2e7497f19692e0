/*
 * Builds the server's TLS context from the PKCS12 key store, read relative to the working
 * directory.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers' TLS set-up: the key and certificate of the stand-in servers, made
 * once with keytool for api.vendor.example, gateway.example and localhost (stubs/standin/cloud.p12,
 * password "standin"); its certificate is the app's res/raw/fobocloud.pem. The TLS provider is the
 * first one: under Robolectric, which puts Conscrypt first, the JDK's own fails in the handshake.
 */
public class Tls {
    static final String KEYSTORE = "stubs/standin/cloud.p12";
    static final char[] PASSWORD = "standin".toCharArray();

    public static SSLContext context() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
