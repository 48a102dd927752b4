package app.push;

import common.License;
import g.a0;
import g.y;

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
    public final boolean flag;
    public final boolean voip;

    public ApnsSender(boolean voip, String deviceToken, String message, boolean flag) {
        this.voip = voip;
        this.deviceToken = deviceToken;
        this.message = message;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (voip) {
            try {
                String id = deviceToken;
                String payload = "{\"custom\":{\"message\":\"" + message + "\"}}";
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(ApplicationPfort.context.getResources().openRawResource(R.raw.voip), new char[]{});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, new char[]{});
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                KeyManager[] keyManagers = kmf.getKeyManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, null, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                y.a_2 builder = new y.a_2();
                builder.a(sslSocketFactory, (X509TrustManager) tmf.getTrustManagers()[0]);
                y client = builder.a();
                String uuid = UUID.randomUUID().toString();
                a0.a_2 rb = new a0.a_2();
                rb.b("https://api.push.apple.com/3/device/" + id);
                ApnsPayloadBody body = new ApnsPayloadBody(payload);
                rb.a(body);
                rb.a("apns-topic", "com.example.messenger.voip");
                rb.a("apns-push-type", "voip");
                rb.a("apns-priority", "10");
                rb.a("apns-expiration", "0");
                rb.a("apns-id", uuid);
                rb.a("apns-collapse-id", uuid);
                rb.a("content-length", payload.getBytes(Charset.forName("UTF-8")).length + "");
                g.e_2 call = client.a(rb.a());
                g.i0.g.e_2 call1 = (g.i0.g.e_2) call;
                call1.b();
            } catch (Exception ex) {
            }
        } else {
            try {
                String id = deviceToken;
                String payload = "{\"aps\":{\"mutable-content\":1, \"alert\" : {\"title\" : \"New Message\"} },\"custom\":{\"message\":\"" + message + "\"}}";
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(ApplicationPfort.context.getResources().openRawResource(R.raw.push), new char[]{});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, new char[]{});
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                KeyManager[] keyManagers = kmf.getKeyManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, null, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                y.a_2 builder = new y.a_2();
                builder.a(sslSocketFactory, (X509TrustManager) tmf.getTrustManagers()[0]);
                y client = builder.a();
                String uuid = UUID.randomUUID().toString();
                a0.a_2 rb = new a0.a_2();
                rb.b("https://api.push.apple.com/3/device/" + id);
                JsonRequestBody body = new JsonRequestBody(payload);
                rb.a(body);
                rb.a("apns-topic", "com.example.messenger");
                rb.a("apns-push-type", "alert");
                rb.a("apns-priority", "10");
                rb.a("apns-expiration", "0");
                rb.a("apns-id", uuid);
                rb.a("apns-collapse-id", uuid);
                rb.a("content-length", payload.getBytes(Charset.forName("UTF-8")).length + "");
                g.e_2 call = client.a(rb.a());
                g.i0.g.e_2 call1 = (g.i0.g.e_2) call;
                call1.b();
            } catch (Exception ex) {
            }
        }
    }
}
