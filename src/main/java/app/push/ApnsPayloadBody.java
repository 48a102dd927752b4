package app.push;

import g.b0;
import g.x;

import java.nio.charset.Charset;

public class ApnsPayloadBody extends b0 {

    public final String json;

    public ApnsPayloadBody(String json) {
        this.json = json;
    }

    @Override
    public x b() {
        return x.d.b("application/json");
    }

    @Override
    public void a(h.f_2 sink) {
        sink.write(json.getBytes(Charset.forName("UTF-8")));
    }
}
