package app.bitstream;

import java.util.Collections;

import javax.media.Buffer;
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
        encoder.setInputFormat(in);
        Format out = encoder.getSupportedOutputFormats(in)[0];
        encoder.setOutputFormat(out);
        try {
            encoder.open();
        } catch (Exception e) {
            throw new IllegalStateException("encoder open failed", e);
        }
        inBuffer.setFormat(in);
    }

    // Encodes pcmLength bytes of 8 kHz mono little-endian PCM at offset into one frame.
    public byte[] encode(byte[] pcm, int offset) {
        byte[] data = new byte[pcmLength];
        System.arraycopy(pcm, offset, data, 0, pcmLength);
        inBuffer.setData(data);
        inBuffer.setOffset(0);
        inBuffer.setLength(pcmLength);

        outBuffer.setData(null);
        outBuffer.setOffset(0);
        outBuffer.setLength(0);
        encoder.process(inBuffer, outBuffer);

        byte[] frame = new byte[frameLength];
        byte[] coded = (byte[]) outBuffer.getData();
        if (coded != null) {
            int n = Math.min(outBuffer.getLength(), frameLength);
            System.arraycopy(coded, outBuffer.getOffset(), frame, 0, n);
        }
        return frame;
    }
}
