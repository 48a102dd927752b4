/*
 * OkHttp request body that writes a JSON string as UTF-8 under the application/json type. The APNs
 * sender uses it for VoIP pushes.
 */
package app.push;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import java.nio.charset.Charset;

public class ApnsPayloadBody extends RequestBody {

    public final String json;

    public ApnsPayloadBody(String json) {
        this.json = json;
    }

    @Override
    public MediaType contentType() {
        return MediaType.get("application/json");
    }

    /**
     * contentLength is not overridden, so OkHttp sees -1 (unknown) and the caller sets the header
     * itself.
     */
    @Override
    public void writeTo(BufferedSink sink) throws java.io.IOException {
        sink.write(json.getBytes(Charset.forName("UTF-8")));
    }
}
