package app.bitstream;

import java.util.Collections;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaEncoder;

/**
 * Encoder state for one frame mode (20 or 30 ms). The underlying encoder keeps state across
 * frames, so one instance serves one stream.
 */
public class EncoderContext {

    public int mode;
    // bytes of 16-bit PCM taken per frame: mode * 16
    public int pcmLength;
    // bytes of one coded frame: 38 or 50
    public int frameLength;
    public JavaEncoder encoder;
    public Buffer inBuffer = new Buffer();
    public Buffer outBuffer = new Buffer();

    public EncoderContext(int mode) {
        this.mode = mode;
        pcmLength = mode * 16;
        frameLength = mode == 30 ? CodecConstants.FRAME_SIZE_30MS : CodecConstants.FRAME_SIZE_20MS;

        encoder = new JavaEncoder();
        encoder.setFormatParameters(Collections.singletonMap("mode", String.valueOf(mode)));
        AudioFormat in = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
        open(encoder, in);
        inBuffer.setFormat(in);
    }

    // Gives codec the input format in and the first output format it offers for it, then opens it.
    public static void open(Codec codec, Format in) {
        codec.setInputFormat(in);
        codec.setOutputFormat(codec.getSupportedOutputFormats(in)[0]);
        try {
            codec.open();
        } catch (Exception e) {
            throw new IllegalStateException(codec.getName() + " open failed", e);
        }
    }

    // Encodes pcmLength bytes of 8 kHz mono little-endian PCM at offset into one frame.
    public byte[] encode(byte[] pcm, int offset) {
        return process(encoder, inBuffer, outBuffer, pcm, offset, pcmLength, frameLength);
    }

    // Runs one block of length bytes at offset through codec; the result is resultLength bytes.
    public static byte[] process(Codec codec, Buffer in, Buffer out, byte[] src, int offset, int length, int resultLength) {
        byte[] data = new byte[length];
        System.arraycopy(src, offset, data, 0, length);
        in.setData(data);
        in.setOffset(0);
        in.setLength(length);

        out.setData(null);
        out.setOffset(0);
        out.setLength(0);
        codec.process(in, out);

        byte[] result = new byte[resultLength];
        byte[] coded = (byte[]) out.getData();
        if (coded != null) {
            System.arraycopy(coded, out.getOffset(), result, 0, Math.min(out.getLength(), resultLength));
        }
        return result;
    }
}
