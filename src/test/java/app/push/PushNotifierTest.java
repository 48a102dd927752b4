/*
 * Checks that a push for a platform other than Android heads for APNs and not for FCM. FcmCapture
 * catches any FCM posts. The default ProxySelector is pointed at a local socket so the APNs
 * connection attempt can be read and then dropped.
 */
package app.push;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {

    @Test
    public void nonAndroidPlatformGoesToApnsNotFcm() throws Exception {
        FcmCapture.install();
        // APNs can't be had: a proxy on 127.0.0.1 shows where ApnsSender's request goes, then drops it.
        ProxySelector previous = ProxySelector.getDefault();
        // Port 0 takes any free port; a backlog of 1 is enough for the one expected connection.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 seconds instead of hanging the test.
            proxy.setSoTimeout(10000);
            ProxySelector.setDefault(new ProxySelector() {
                @Override public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
                }
                @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
            });
            PushNotifier.sendPush("iOS", "tok-i", "Call Ended\\ncall-2", false, false);
            try (Socket s = proxy.accept()) {
                // An HTTPS request through an HTTP proxy opens with CONNECT host:port, so this
                // first line shows the target host.
                assertEquals("CONNECT api.push.apple.com:443 HTTP/1.1",
                        new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
        } finally {
            // Restores the JVM-wide selector so later tests connect directly.
            ProxySelector.setDefault(previous);
        }
        // The text was sent with a literal backslash-n, which becomes a newline once FcmCapture
        // decodes the JSON; no match within one second means FCM got no such push.
        assertNull(FcmCapture.next("Call Ended\ncall-2", 1000));
    }
}
