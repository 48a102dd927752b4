/*
 * Holds the fixed sizes and lookup tables of the iLBC codec for its 20 ms and 30 ms frame modes.
 * The bit-allocation tables split each coded field's width across the classes. A field's full
 * width is the sum of its row, and that width sets the size of the table its index selects. For
 * example, STATE_BITS sums to 0+1+2 = 3 bits, which indexes the 8 entries of STATE_QUANT_TABLE.
 * SCALE_BITS is 6 bits, which indexes the 64 entries of STATE_SCALE_TABLE. The 20 ms tables fill
 * fewer rows than the 30 ms ones: 3 of 6 LSF rows and 2 of 4 codebook subblock rows, against 6 LSF
 * rows and 4 of 6 subblock rows.
 */
package app.bitstream;

/**
 * iLBC (RFC 3951) constants and tables read by CodecTables, CodecMath and AudioCodecConfig.
 * Bit tables have ULP_CLASSES + 2 columns per row.
 */
public class CodecConstants {

    // coded frame sizes in bytes (NO_OF_BYTES_20MS / 30MS)
    public static final int FRAME_SIZE_20MS = 38;
    /**
     * 50 bytes is 400 bits, and it is twice NO_OF_WORDS_30MS, since each word holds two bytes.
     */
    public static final int FRAME_SIZE_30MS = 50;

    // frame sizes in 16-bit words (NO_OF_WORDS_20MS / 30MS)
    public static final int NO_OF_WORDS_20MS = 19;
    /**
     * Each word count is half the matching byte size: 38 / 2 = 19 and 50 / 2 = 25.
     */
    public static final int NO_OF_WORDS_30MS = 25;

    /**
     * Each bit-table row has ULP_CLASSES + 2 = 5 columns. In the rows shown, only the first three
     * columns are ever nonzero.
     */
    public static final int ULP_CLASSES = 3;
    /**
     * Each subblock entry of CB_INDEX_* and CB_GAIN_* holds CB_NSTAGES = 3 rows, one per codebook
     * stage, in stage order.
     */
    public static final int CB_NSTAGES = 3;
    /**
     * Has the same value as CB_NSTAGES, so arrays sized by one also fit the other.
     */
    public static final int MAX_CB_STAGES = 3;

    // LPC_HALFORDER
    public static final int LPC_HALF_ORDER = 5;
    // PI2 = 1 / (2 pi)
    public static final float LSF_SCALE = 0.159154943092f;
    // TWO_PI
    public static final float LSF_COS_SCALE = 6.283185307f;

    // CB_MEML, CB_FILTERLEN, CB_HALFFILTERLEN
    public static final int CB_MEMORY_LENGTH = 147;
    /**
     * Matches the 8 taps of INTERP_FILTER.
     */
    public static final int INTERP_FILTER_LENGTH = 8;
    /**
     * Half of INTERP_FILTER_LENGTH, so the taps split 4 on each side of the point being
     * interpolated.
     */
    public static final int INTERP_HALF_LENGTH = 4;

    // ULP bit allocation, 20 ms mode
    // lsf_bits_20ms
    public static final int[][] LSF_BITS_20MS = {
            {6, 0, 0, 0, 0},
            {7, 0, 0, 0, 0},
            {7, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0}
    };
    // start_bits_20ms
    public static final int[] START_BITS_20MS = {2, 0, 0, 0, 0};
    // startfirst_bits_20ms
    public static final int[] START_FIRST_BITS_20MS = {1, 0, 0, 0, 0};
    // scale_bits_20ms
    public static final int[] SCALE_BITS_20MS = {6, 0, 0, 0, 0};
    // state_bits_20ms
    public static final int[] STATE_BITS_20MS = {0, 1, 2, 0, 0};
    // extra_cb_index_20ms
    public static final int[][] EXTRA_CB_INDEX_20MS = {{6, 0, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}};
    // extra_cb_gain_20ms
    public static final int[][] EXTRA_CB_GAIN_20MS = {{2, 0, 3, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}};
    // cb_index_20ms
    public static final int[][][] CB_INDEX_20MS = {
            {{7, 0, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}},
            {{0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}
    };
    // cb_gain_20ms
    public static final int[][][] CB_GAIN_20MS = {
            {{1, 2, 2, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}},
            {{1, 1, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}
    };

    // ULP bit allocation, 30 ms mode
    // lsf_bits_30ms
    public static final int[][] LSF_BITS_30MS = {
            {6, 0, 0, 0, 0},
            {7, 0, 0, 0, 0},
            {7, 0, 0, 0, 0},
            {6, 0, 0, 0, 0},
            {7, 0, 0, 0, 0},
            {7, 0, 0, 0, 0}
    };
    // start_bits_30ms
    public static final int[] START_BITS_30MS = {3, 0, 0, 0, 0};
    // startfirst_bits_30ms
    public static final int[] START_FIRST_BITS_30MS = {1, 0, 0, 0, 0};
    // scale_bits_30ms
    public static final int[] SCALE_BITS_30MS = {6, 0, 0, 0, 0};
    // state_bits_30ms
    public static final int[] STATE_BITS_30MS = {0, 1, 2, 0, 0};
    // extra_cb_index_30ms
    public static final int[][] EXTRA_CB_INDEX_30MS = {{4, 2, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}};
    // extra_cb_gain_30ms
    public static final int[][] EXTRA_CB_GAIN_30MS = {{1, 1, 3, 0, 0}, {1, 1, 2, 0, 0}, {0, 0, 3, 0, 0}};
    // cb_index_30ms
    public static final int[][][] CB_INDEX_30MS = {
            {{6, 1, 1, 0, 0}, {0, 0, 7, 0, 0}, {0, 0, 7, 0, 0}},
            {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
            {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
            {{0, 7, 1, 0, 0}, {0, 0, 8, 0, 0}, {0, 0, 8, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}
    };
    // cb_gain_30ms
    public static final int[][][] CB_GAIN_30MS = {
            {{1, 2, 2, 0, 0}, {1, 2, 1, 0, 0}, {0, 0, 3, 0, 0}},
            {{0, 2, 3, 0, 0}, {0, 2, 2, 0, 0}, {0, 0, 3, 0, 0}},
            {{0, 1, 4, 0, 0}, {0, 1, 3, 0, 0}, {0, 0, 3, 0, 0}},
            {{0, 1, 4, 0, 0}, {0, 1, 3, 0, 0}, {0, 0, 3, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
            {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}
    };

    // gain quantization tables (gain_sq3Tbl, gain_sq4Tbl, gain_sq5Tbl)
    public static final float[] GAIN_TABLE_8 = {-1.0f, -0.659973f, -0.330017f, 0.0f, 0.25f, 0.5f, 0.75f, 1.0f};
    /**
     * Holds 16 entries and so takes a 4-bit index, as the second stage of the first 20 ms subblock
     * does (1 + 1 + 2 = 4). The entries run from -1.05 to 1.2 in steps of about 0.15.
     */
    public static final float[] GAIN_TABLE_16 = {
            -1.049988f, -0.900024f, -0.75f, -0.599976f, -0.450012f, -0.299988f, -0.150024f, 0.0f,
            0.150024f, 0.299988f, 0.450012f, 0.599976f, 0.75f, 0.900024f, 1.049988f, 1.200012f
    };
    /**
     * Holds 32 entries and so takes a 5-bit index, as the first stage gain does (1 + 2 + 2 = 5).
     * Every entry is positive, rising in steps of about 0.0375 up to 1.2, so 32 × 0.0375 ≈ 1.2.
     */
    public static final float[] GAIN_TABLE_32 = {
            0.037476f, 0.075012f, 0.112488f, 0.150024f, 0.1875f, 0.224976f, 0.262512f, 0.299988f,
            0.337524f, 0.375f, 0.412476f, 0.450012f, 0.487488f, 0.525024f, 0.5625f, 0.599976f,
            0.637512f, 0.674988f, 0.712524f, 0.75f, 0.787476f, 0.825012f, 0.862488f, 0.900024f,
            0.9375f, 0.974976f, 1.012512f, 1.049988f, 1.087524f, 1.125f, 1.162476f, 1.200012f
    };

    // state_sq3Tbl
    public static final float[] STATE_QUANT_TABLE = {
            -3.719849f, -2.17749f, -1.130005f, -0.309692f, 0.444214f, 1.329712f, 2.436279f, 3.983887f
    };
    // state_frgqTbl
    public static final float[] STATE_SCALE_TABLE = {
            1.000085f, 1.071695f, 1.140395f, 1.206868f, 1.277188f, 1.351503f, 1.42938f, 1.500727f,
            1.569049f, 1.639599f, 1.707071f, 1.781531f, 1.840799f, 1.90155f, 1.956695f, 2.00675f,
            2.055474f, 2.102787f, 2.142819f, 2.183592f, 2.217962f, 2.257177f, 2.295739f, 2.332967f,
            2.369248f, 2.402792f, 2.43508f, 2.468598f, 2.503394f, 2.539284f, 2.572944f, 2.605036f,
            2.636331f, 2.668939f, 2.69878f, 2.729101f, 2.759786f, 2.789834f, 2.818679f, 2.848074f,
            2.87747f, 2.906899f, 2.936655f, 2.967804f, 3.000115f, 3.033367f, 3.066355f, 3.104231f,
            3.141499f, 3.183012f, 3.222952f, 3.265433f, 3.308441f, 3.350823f, 3.395275f, 3.442793f,
            3.490801f, 3.542514f, 3.604064f, 3.66605f, 3.740994f, 3.830749f, 3.93877f, 4.101764f
    };

    // cbfiltersTbl
    public static final float[] INTERP_FILTER = {
            -0.03418f, 0.108887f, -0.184326f, 0.806152f, 0.713379f, -0.144043f, 0.08374f, -0.033691f
    };
}
