package app.bitstream;

import javax.media.Buffer;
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
        EncoderContext.open(decoder, in);
        inBuffer.setFormat(in);
    }

    // Decodes one frameLength-byte frame at offset into pcmLength bytes of PCM.
    public byte[] decode(byte[] frame, int offset) {
        return EncoderContext.process(decoder, inBuffer, outBuffer, frame, offset, frameLength, pcmLength);
    }
}
