/*
 * Holds audio codec settings whose frame size follows the global frame length in milliseconds. The
 * encoder context is rebuilt on each update.
 */
package app.bitstream;

public class AudioCodecConfig extends AbstractCodec {

    public FormatKey format3 = null;
    public EncoderContext encoderContext = null;
    public int frameSize = 0;

    public AudioCodecConfig() {
        // the formats are built but not kept
        (new CodecFormat[1])[0] = new CodecFormat("LINEAR", 8000.0, 16, 1, 0, 1);
        (new CodecFormat[1])[0] = new CodecFormat("ilbc/rtp", 8000.0, 16, 1, 0, 1);
    }

    /**
     * Reads the shared frame length and builds a new encoder context from it. It then maps 20 ms
     * or 30 ms to the matching size constant. Any other length leaves frameSize unchanged, which
     * is 0 on a fresh object.
     */
    public void updateFrameSize() {
        int frameMillis = FrameConfig.frameMillis;
        encoderContext = new EncoderContext(frameMillis);

        switch (frameMillis) {
            case 20:
                this.frameSize = CodecConstants.FRAME_SIZE_20MS;
                break;
            case 30:
                this.frameSize = CodecConstants.FRAME_SIZE_30MS;
                break;
        }
    }

}
