/*
 * Sends one notification to Apple's push service on its own thread over a client-certificate TLS
 * connection. run chooses a VoIP or alert variant from the voip flag. Each variant loads a PKCS12
 * keystore from a raw app resource and builds key and trust managers from it. It then posts a JSON
 * payload with APNs headers to the URL for the device token. Exceptions are caught and ignored, so
 * the caller gets no result either way.
 */
package app.push;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class ApnsSender extends Thread {
    public final String deviceToken;
    public final String message;
    public final boolean normalPriority;
    public final boolean voip;

    public ApnsSender(boolean voip, String deviceToken, String message, boolean normalPriority) {
        this.voip = voip;
        this.deviceToken = deviceToken;
        this.message = message;
        this.normalPriority = normalPriority;
    }

    @Override
    public void run() {
        if (voip) {
            try {
                // The message is inserted into the JSON as is. It must not contain quotes,
                // backslashes or raw control characters, or the payload stops being valid JSON.
                String payload = "{\"custom\":{\"message\":\"" + message + "\"}}";
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // The same keystore supplies the client certificate here and, through the trust
                // manager factory below, the trust manager handed to OkHttp.
                ks.load(ApplicationPfort.appContext.getResources().openRawResource(R.raw.voip), new char[]{});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, new char[]{});
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                KeyManager[] keyManagers = kmf.getKeyManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers make the SSL context use the installed default ones. The
                // keystore-based manager is passed to OkHttp separately.
                sslContext.init(keyManagers, null, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Only the first trust manager is used. If it is not an X509TrustManager the cast
                // throws and the catch drops the send.
                builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) tmf.getTrustManagers()[0]);
                OkHttpClient client = builder.build();
                // One random UUID serves as both apns-id and apns-collapse-id, so every push is in
                // its own collapse group.
                String uuid = UUID.randomUUID().toString();
                Request.Builder rb = new Request.Builder();
                // The token is appended as is; PushNotifier upper-cases it before starting this
                // thread.
                rb.url("https://api.push.apple.com/3/device/" + deviceToken);
                ApnsPayloadBody body = new ApnsPayloadBody(payload);
                rb.post(body);
                rb.header("apns-topic", "com.example.messenger.voip");
                rb.header("apns-push-type", "voip");
                // Priority 10 requests immediate delivery. Expiration 0 means the service does not
                // keep the notification if it cannot be delivered at once.
                rb.header("apns-priority", "10");
                rb.header("apns-expiration", "0");
                rb.header("apns-id", uuid);
                rb.header("apns-collapse-id", uuid);
                // The length is the UTF-8 byte count, which matches what the body writes, not the
                // character count.
                rb.header("content-length", payload.getBytes(Charset.forName("UTF-8")).length + "");
                Call call = client.newCall(rb.build());
                // The response is ignored; the thread ends once this blocking call returns or
                // throws.
                call.execute();
            } catch (Exception ex) {
            }
        } else {
            try {
                // The alert variant adds an aps block with mutable-content set and a title, so the
                // device can alter the notification before it is shown.
                String payload = "{\"aps\":{\"mutable-content\":1, \"alert\" : {\"title\" : \"New Message\"} },\"custom\":{\"message\":\"" + message + "\"}}";
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // Loads a different certificate resource from the VoIP branch.
                ks.load(ApplicationPfort.appContext.getResources().openRawResource(R.raw.push), new char[]{});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, new char[]{});
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                KeyManager[] keyManagers = kmf.getKeyManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, null, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) tmf.getTrustManagers()[0]);
                OkHttpClient client = builder.build();
                String uuid = UUID.randomUUID().toString();
                Request.Builder rb = new Request.Builder();
                rb.url("https://api.push.apple.com/3/device/" + deviceToken);
                // Uses the JSON body class, which writes the same bytes as the VoIP branch's body
                // class. Only the topic and push-type headers differ.
                JsonRequestBody body = new JsonRequestBody(payload);
                rb.post(body);
                rb.header("apns-topic", "com.example.messenger");
                rb.header("apns-push-type", "alert");
                rb.header("apns-priority", "10");
                rb.header("apns-expiration", "0");
                rb.header("apns-id", uuid);
                rb.header("apns-collapse-id", uuid);
                rb.header("content-length", payload.getBytes(Charset.forName("UTF-8")).length + "");
                Call call = client.newCall(rb.build());
                call.execute();
            } catch (Exception ex) {
            }
        }
    }
}
