/*
 * X509 trust manager whose client and server checks return without throwing for any chain and auth
 * type.
 */
package app.push;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // return silently
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // return silently
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns null instead of an empty array of accepted issuers.
        return null;
    }
}
