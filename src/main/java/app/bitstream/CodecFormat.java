package app.bitstream;

/**
 * An audio format key: encoding name plus sample layout. Numbers left unset hold -1
 * (see CodecUtil.isIntSet and CodecUtil.isDoubleSet).
 */
public class CodecFormat extends FormatKey {

    public double sampleRate = -1.0;
    public int sampleSizeInBits = -1;
    public int channels = -1;
    // 0 = little endian, 1 = big endian (as javax.media AudioFormat), -1 = unset
    public int endian = -1;
    // 0 = unsigned, 1 = signed, -1 = unset
    public int signed = -1;

    public CodecFormat(String encoding) {
        super(encoding);
    }

    public CodecFormat(String encoding, double sampleRate, int sampleSizeInBits, int channels, int endian, int signed) {
        super(encoding);
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
        this.endian = endian;
        this.signed = signed;
    }
}
