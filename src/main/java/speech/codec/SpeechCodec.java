package speech.codec;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import app.bitstream.AudioCodecConfig;
import app.bitstream.FrameConfig;
import app.bitstream.IlbcCodec;
import app.bitstream.ModeParams;
import app.license.License;

/**
 * The app's byte helpers: keystreams, the all-or-nothing package, text masking and the iLBC frame
 * coding of one 1600-byte audio block.
 */
public class SpeechCodec {

    public static final int HEADER_LENGTH = 32;
    public static final SecureRandom random = new SecureRandom();

    /** n bytes of SHA-256(seed followed by a 4-byte block number), block after block. */
    public static byte[] deriveKeystream(byte[] seed, int n) {
        byte[] out = new byte[n];
        for (int block = 0; block * 32 < n; block++) {
            byte[] h = hashWithSuffix(seed, block);
            System.arraycopy(h, 0, out, block * 32, Math.min(32, n - block * 32));
        }
        return out;
    }

    public static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        random.nextBytes(out);
        return out;
    }

    /** XOR of the first a.length bytes of a and b. */
    public static byte[] xorBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    public static void copyAt(byte[] dest, byte[] src, int offset) {
        System.arraycopy(src, 0, dest, offset, src.length);
    }

    /** License.hash of key followed by i as a 4-byte big-endian int. */
    public static byte[] hashWithSuffix(byte[] key, int i) {
        return License.hash(ByteBuffer.allocate(key.length + 4).put(key).putInt(i).array());
    }

    /** Bytewise sum of the first n bytes of stream and data. */
    public static byte[] addStream(byte[] stream, byte[] data, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = (byte) (data[i] + stream[i]);
        return out;
    }

    /** Inverse of addStream. */
    public static byte[] subtractStream(byte[] stream, byte[] data, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = (byte) (data[i] - stream[i]);
        return out;
    }

    /**
     * All-or-nothing package: a random 32-byte header h; out = data ^ keystream(h) followed by
     * h ^ keystream(first part). Nothing can be read without every byte.
     */
    public static byte[] wrapPayload(byte[] data) {
        byte[] header = randomBytes(HEADER_LENGTH);
        byte[] body = xorBytes(data, deriveKeystream(header, data.length));
        byte[] out = new byte[data.length + HEADER_LENGTH];
        copyAt(out, body, 0);
        copyAt(out, xorBytes(header, deriveKeystream(body, HEADER_LENGTH)), body.length);
        return out;
    }

    public static byte[] unpackPayload(byte[] wrapped) {
        int length = wrapped.length - HEADER_LENGTH;
        if (length < 0) throw new IllegalArgumentException("package too short");
        byte[] body = new byte[length];
        System.arraycopy(wrapped, 0, body, 0, length);
        byte[] maskedHeader = new byte[HEADER_LENGTH];
        System.arraycopy(wrapped, length, maskedHeader, 0, HEADER_LENGTH);
        byte[] header = xorBytes(maskedHeader, deriveKeystream(body, HEADER_LENGTH));
        return xorBytes(body, deriveKeystream(header, length));
    }

    /** Text wrapped, masked with the keystream of key, in Base64 NO_WRAP (never a backslash). */
    public static String encryptString(byte[] key, String text) {
        if (text == null) return null;
        byte[] wrapped = wrapPayload(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(xorBytes(wrapped, deriveKeystream(key, wrapped.length)), Base64.NO_WRAP);
    }

    public static String decryptString(byte[] key, String text) {
        if (text == null) return null;
        byte[] masked = Base64.decode(text, Base64.NO_WRAP);
        return new String(unpackPayload(xorBytes(masked, deriveKeystream(key, masked.length))), StandardCharsets.UTF_8);
    }

    /** 1600 bytes of 16-bit mono 8 kHz PCM into 20 ms iLBC frames (5 x 38 = 190 bytes). */
    public static byte[] encodeFrames(byte[] pcm, AudioCodecConfig encoder) {
        int pcmFrame = encoder.encoderContext.pcmLength;
        ByteBuffer out = ByteBuffer.allocate(pcm.length / pcmFrame * encoder.frameSize);
        for (int offset = 0; offset + pcmFrame <= pcm.length; offset += pcmFrame) {
            out.put(encoder.encoderContext.encode(pcm, offset));
        }
        return out.array();
    }

    /** iLBC frames back into pcmLength bytes of PCM. */
    public static byte[] decodeFrames(byte[] frames, IlbcCodec decoder, int pcmLength) {
        if (decoder.settings == null) decoder.settings = new ModeParams(FrameConfig.frameMillis);
        int frameSize = decoder.settings.frameLength;
        ByteBuffer out = ByteBuffer.allocate(pcmLength);
        for (int offset = 0; offset + frameSize <= frames.length && out.hasRemaining(); offset += frameSize) {
            byte[] pcm = decoder.settings.decode(frames, offset);
            out.put(pcm, 0, Math.min(pcm.length, out.remaining()));
        }
        return out.array();
    }
}
