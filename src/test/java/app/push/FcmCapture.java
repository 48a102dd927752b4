package app.push;

import java.io.*;
import java.net.*;
import java.security.cert.Certificate;
import java.util.concurrent.*;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

/** Stands in for the FCM endpoint: keeps the bodies FcmSender posts (https handler set JVM-wide, once). */
public class FcmCapture {
    static final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    static boolean installed;

    public static synchronized void install() {
        if (!installed) URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) { return new Fake(u); }
        });
        installed = true;
        bodies.clear();
    }

    /** The push text of the next body posted whose text starts with type, JSON-decoded as FCM delivers it
     *  (its fields split by newlines); null after ms. */
    public static String next(String type, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        for (String b; (b = bodies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            String text = new JSONObject(b).getJSONObject("data").getString("message");
            if (text.startsWith(type)) return text;
        }
        return null;
    }

    static class Fake extends HttpsURLConnection {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Fake(URL u) { super(u); }
        @Override public OutputStream getOutputStream() { return out; }
        @Override public InputStream getInputStream() {
            if (url.toString().equals("https://fcm.googleapis.com/fcm/send")) bodies.add(out.toString());
            return new ByteArrayInputStream(new byte[0]);
        }
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }
}
