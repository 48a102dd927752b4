package app.bitstream;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaDecoder;

/**
 * Decoder state for one frame mode (20 or 30 ms). The underlying decoder keeps state across
 * frames, so one instance serves one stream.
 */
public class ModeParams {

    public int mode;
    // bytes of one coded frame: 38 or 50
    public int frameLength;
    // bytes of 16-bit PCM given back per frame: mode * 16
    public int pcmLength;
    public JavaDecoder decoder;
    public Buffer inBuffer = new Buffer();
    public Buffer outBuffer = new Buffer();

    public ModeParams(int mode) {
        this.mode = mode;
        frameLength = mode == 30 ? CodecConstants.FRAME_SIZE_30MS : CodecConstants.FRAME_SIZE_20MS;
        pcmLength = mode * 16;

        decoder = new JavaDecoder();
        AudioFormat in = new AudioFormat("ilbc/rtp", 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
        decoder.setInputFormat(in);
        Format out = decoder.getSupportedOutputFormats(in)[0];
        decoder.setOutputFormat(out);
        try {
            decoder.open();
        } catch (Exception e) {
            throw new IllegalStateException("decoder open failed", e);
        }
        inBuffer.setFormat(in);
    }

    // Decodes one frameLength-byte frame at offset into pcmLength bytes of PCM.
    public byte[] decode(byte[] frame, int offset) {
        byte[] data = new byte[frameLength];
        System.arraycopy(frame, offset, data, 0, frameLength);
        inBuffer.setData(data);
        inBuffer.setOffset(0);
        inBuffer.setLength(frameLength);

        outBuffer.setData(null);
        outBuffer.setOffset(0);
        outBuffer.setLength(0);
        decoder.process(inBuffer, outBuffer);

        byte[] pcm = new byte[pcmLength];
        byte[] decoded = (byte[]) outBuffer.getData();
        if (decoded != null) {
            int n = Math.min(outBuffer.getLength(), pcmLength);
            System.arraycopy(decoded, outBuffer.getOffset(), pcm, 0, n);
        }
        return pcm;
    }
}
