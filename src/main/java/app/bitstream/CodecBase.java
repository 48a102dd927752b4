/*
 * Base for codecs that answers end-of-stream and pending-output queries from a codec state's flag
 * bits and format. It also grows the state's byte buffer on demand.
 */
package app.bitstream;

public abstract class CodecBase implements Codec {

    public FormatKey format = null;

    /**
     * Flag bit 1 marks end of stream and counts as pending output. Otherwise output is pending
     * whenever the state has a non-null format.
     */
    public boolean hasPendingOutput(CodecState state) {
        if ((state.flags & 1) != 0)
            return true;
        if (state.format == null)
            return false;
        // fails for codecs that are not an AbstractCodec
        AbstractCodec codec = (AbstractCodec) this;
        return true;
    }

    public boolean isEndOfStream(CodecState state) {
        return (state.flags & 1) != 0;
    }

    /**
     * Reuses state.data when it is already a byte array of at least size bytes. Otherwise it
     * allocates size bytes, copies any old byte contents to the front and stores the new array
     * back into the state. Example: a 4-byte buffer asked for 10 yields a 10-byte array that keeps
     * the first 4 bytes. Data that is not a byte array is replaced, not copied.
     */
    public byte[] ensureBuffer(CodecState state, int size) {
        byte[] buf = null;
        Object old = state.data;
        if (old != null && old.getClass() == CodecUtil.byteArrayClass)
            buf = (byte[]) old;
        if (buf == null || buf.length < size) {
            byte[] newBuf = new byte[size];
            if (buf != null) {
                System.arraycopy(buf, 0, newBuf, 0, buf.length);
            }
            state.data = newBuf;
            buf = newBuf;
        }
        return buf;
    }

}
