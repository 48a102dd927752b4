/*
 * Posts one data message to Firebase Cloud Messaging on its own thread, with a key-based
 * Authorization header and a JSON body that names the target token. Errors are printed to standard
 * output rather than reported to the caller.
 */
package app.push;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FcmSender extends Thread {
    public final String target;
    public final String message;
    public final boolean normalPriority;

    public FcmSender(String target, String message, boolean normalPriority) {
        this.target = target;
        this.message = message;
        this.normalPriority = normalPriority;
    }

    @Override
    public void run() {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL("https://fcm.googleapis.com/fcm/send").openConnection();
            conn.addRequestProperty("Authorization", "key=YOUR_FCM_SERVER_KEY");
            conn.addRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Connection", "Close");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Priority is high unless normalPriority is set. Target and message are inserted into
            // the JSON without escaping.
            String payload = "{\"to\":\"" + target + "\", \"data\":{\"type\":\"text\", \"message\":\"" + message + "\" }, \"priority\":\"high\"}";
            if (normalPriority) {
                payload = "{\"to\":\"" + target + "\", \"data\":{\"type\":\"text\", \"message\":\"" + message + "\" }, \"priority\":\"normal\"}";
            }
            // getBytes uses the platform default charset, while the OkHttp bodies always encode as
            // UTF-8.
            conn.getOutputStream().write(payload.getBytes());
            // Reading the input stream waits for the response. It throws for HTTP error statuses,
            // which lands in the catch.
            InputStream in = conn.getInputStream();
            in.close();
            conn.disconnect();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

}
