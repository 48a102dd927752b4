/*
 * Extends the codec base with a public codec format field that concrete codecs fill in.
 */
package app.bitstream;

public abstract class AbstractCodec extends CodecBase {

    public CodecFormat codecType;

}
