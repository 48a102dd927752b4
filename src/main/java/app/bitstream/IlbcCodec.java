/*
 * Codec with an extra format slot and mode settings. Both stay null after construction, and the
 * constructor's format objects are discarded.
 */
package app.bitstream;

public class IlbcCodec extends AbstractCodec {

    public FormatKey format2 = null;
    public ModeParams settings = null;

    public IlbcCodec() {
        // the formats are built but not kept
        (new FormatKey[1])[0] = new CodecFormat("ilbc/rtp", 8000.0, 16, 1, -1, -1);
        (new CodecFormat[1])[0] = new CodecFormat("ilbc/rtp", 8000.0, 16, 1, -1, -1);
        (new CodecFormat[1])[0] = new CodecFormat("LINEAR");
    }

}
