/*
 * Mutable per-stream state that a codec reads and writes: a data payload, flag bits, a format,
 * read and write indices and a time window. The constructor marks start and end times as unset
 * with -1. clone makes a copy whose byte, short and int arrays are duplicated, while any other
 * array is shared. data and extra must be null or arrays, because copyArray throws
 * IllegalArgumentException for other objects.
 */
package app.bitstream;

public class CodecState {

    public Object data;
    public long endTime;
    /**
     * Bit 1 signals end of stream, as tested by the codec base.
     */
    public int flags;
    public FormatKey format;
    public Object extra;
    public int readIndex;
    public int writeIndex;
    public long maxTime;
    public long startTime;

    public CodecState() {


        startTime = -1L;
        endTime = -1L;
        flags = 0;
        readIndex = 0;
        writeIndex = 0;
        maxTime = Long.MAX_VALUE - 1;

    }

    /**
     * Copies the elements of a primitive array into a new one. Byte, short and int arrays are
     * always duplicated. Float, double, boolean, long and char arrays are duplicated only when
     * valueClassesOnly is false. Any other array type, including object arrays, comes back as the
     * same reference. Null yields null, and a non-array throws IllegalArgumentException.
     */
    public static Object copyArray(Object array, boolean valueClassesOnly) {
        Object narr = null;
        if (array == null)
            return null;
        if (!array.getClass().isArray())
            throw new IllegalArgumentException();
        if (array.getClass() == CodecUtil.byteArrayClass) {
            narr = new byte[((byte[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((byte[]) array).length);
        } else if (array.getClass() == CodecUtil.intArrayClass) {
            narr = new int[((int[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((int[]) array).length);
        } else if (array.getClass() == CodecUtil.shortArrayClass) {
            narr = new short[((short[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((short[]) array).length);
        } else if (!valueClassesOnly && array.getClass() == float[].class) {
            narr = new float[((float[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((float[]) array).length);
        } else if (!valueClassesOnly && array.getClass() == double[].class) {
            narr = new double[((double[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((double[]) array).length);
        } else if (!valueClassesOnly && array.getClass() == boolean[].class) {
            narr = new boolean[((boolean[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((boolean[]) array).length);
        } else if (!valueClassesOnly && array.getClass() == long[].class) {
            narr = new long[((long[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((long[]) array).length);
        } else if (!valueClassesOnly && array.getClass() == char[].class) {
            narr = new char[((char[]) array).length];
            System.arraycopy(array, 0, narr, 0, ((char[]) array).length);
        } else {
            narr = array;
        }
        return narr;
    }

    @Override
    public Object clone() {
        CodecState n = new CodecState();
        n.endTime = endTime;
        n.flags = flags;
        n.format = format;
        n.extra = copyArray(extra, true);
        n.readIndex = readIndex;
        n.writeIndex = writeIndex;
        n.maxTime = maxTime;
        n.startTime = startTime;
        n.data = copyArray(data, true);
        return n;
    }
}
