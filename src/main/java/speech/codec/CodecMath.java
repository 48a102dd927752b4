/*
 * Numeric helpers for a frame-based speech decoder: scalar gain quantization against three gain
 * tables, LSF spacing repair and conversion to filter coefficients, FIR and all-pole filtering,
 * codebook vector building from past residual, and 16-bit sample to byte conversion, plus time and
 * beep utilities. reconstructSubframe ties the codebook part together: each stage gain comes from
 * dequantize, scaled by the previous stage's magnitude, and each stage vector comes from
 * getCodebookVector. computeLpcResidual runs synthesizeFilter, which does its FIR pass and then
 * hands the same output range to applyAllPoleFilter. Every method is static and keeps no state
 * between calls; results go into caller arrays at given base offsets.
 */
package speech.codec;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import app.bitstream.CodecConstants;

public class CodecMath {

    /**
     * Order used by lspToLpc: it scales and repairs coef[0..LPC_N-1] and writes a[0..LPC_N], so a
     * needs LPC_N + 1 entries.
     */
    private static final int LPC_N = 10;

    /**
     * Scans the first size entries of the chosen gain table for the one whose product with gain is
     * nearest target, stores its position in index[row] and returns that product. Ties keep the
     * lower index because the test is strict, and if every squared error is at least 10000000 the
     * index stays 0.
     */
    public static float searchQuantIndex(float target, float gain, int size, int[] index, int row) {
        float[] codevector;
        float minError = 10000000;
        float error;
        int id = 0;

        // A negative gain is also raised to 0.1 here, so -2 becomes 0.1, while dequantize takes
        // the absolute value first and would use 2.
        if(gain < 0.1f) {
            gain = 0.1f;
        }

        // Any size other than 8 or 16 picks the 32-entry table, but the loop below still reads
        // size entries from whichever table was chosen.
        if(size == 8) {
            codevector = CodecConstants.GAIN_TABLE_8;
        } else if(size == 16) {
            codevector = CodecConstants.GAIN_TABLE_16;
        } else {
            codevector = CodecConstants.GAIN_TABLE_32;
        }

        // find quantization index; compare the input parameter with each entry
        // scaled by the gain and take the entry with the smallest MSE as the
        // best match (returned index).
        for (int k = 0; k < size; k++) {
            error = (target - codevector[k] * gain);
            error *= error;
            if (error < minError) {
                minError = error;
                id = k;
            }
        }

        index[row] = id; // store table index

        // Uses the floored gain, so for gain 0.05 the result is the table entry times 0.1, the
        // same value dequantize returns for this index, gain and size.
        return (codevector[id] * gain);
    }


    /**
     * Returns the magnitude of gain, floored at 0.1, times the entry at index in the table for
     * size; a size other than 8, 16 or 32 returns 0.0, and index must lie inside the chosen table.
     * Example: gain -0.05 becomes 0.05 and then 0.1.
     */
    public static float dequantize(int index, float gain, int size) {
        float out = 0.0f;

        gain = Math.abs(gain);

        if(gain < 0.1f) {
            gain = 0.1f;
        }

        if(size == 8) {
            out = gain * CodecConstants.GAIN_TABLE_8[index];
        } else if(size == 16) {
            out = gain * CodecConstants.GAIN_TABLE_16[index];
        } else if(size == 32) {
            out = gain * CodecConstants.GAIN_TABLE_32[index];
        }
        return out;
    }

    // FIR filtering of data into outbuf, followed by in-place all-pole filtering
    public static void synthesizeFilter(float[] data, int dataBase, float[] numCoeffs, float[] denCoeffs, int denBase, int n, int order, float[] outbuf, int outBase) {
        // For each of n samples, outbuf[outBase + i] gets the FIR sum of numCoeffs[0..order] over
        // data[dataBase + i] and the order samples before it, so data needs order history samples
        // before dataBase. The all-pole pass then reads the order entries before outBase as past
        // output, so those must already hold filter history.
        int state = outBase;
        int constraint;
        for(constraint = 0; constraint < n; ++constraint) {
            outbuf[state] = numCoeffs[0] * data[dataBase];
            int iterator = dataBase;
            for(int j = 1; j <= order; ++j) {
                outbuf[state] += numCoeffs[j] * data[iterator - j];
            }
            ++state;
            ++dataBase;
        }
        // Runs only after every FIR output is written, since the all-pole step overwrites outbuf
        // in place and feeds each result into the next.
        applyAllPoleFilter(outbuf, outBase, denCoeffs, denBase, n, order);
    }


    /**
     * Goes through a decimal string; once the seconds count exceeds Integer.MAX_VALUE,
     * Integer.valueOf throws NumberFormatException.
     */
    public static int unixTimeSecondsInt() {
        return Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
    }
    public static String timeSecondsString() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * The tone lasts 150 ms, and then its generator is released.
     */
    public static void playBeep() {
        // Each call builds its own generator on the music stream at maximum volume, so overlapping
        // calls hold several generators until their releases run.
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 150);
        // The release is posted to the main looper, so the method can be called from any thread,
        // and the generator is freed only when the main thread runs this task.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { tone.release(); }
        }, 150);
    }


    // Enforce LSP spacing and bounds
    public static int enforceLspSpacing(float[] lsfdq, int length, int count) {
        // lsfdq holds count vectors of length values each, back to back; pairs never span two
        // vectors. Returns 1 if any value moved, else 0. Two passes are made because pushing one
        // pair apart can shrink the gap to the neighbour checked just before it.
        int n, k, change = 0;
        float minGap = 0.039f;
        float temp;

        // go thru each set of vectors twice
        for (n = 0; n < 2; n++) {
            for (k = 0; k < count; k++) {
                for (int pos = 0; pos < length - 1; pos++) {
                    int lo = (k * length) + pos;
                    int hi = lo + 1;
                    // force a minimum distance between neighbours
                    if ((lsfdq[hi] - lsfdq[lo]) < minGap) {
                        // Out-of-order pair: the values swap and spread about each other, so lo
                        // 1.02, hi 1.00 becomes lo 0.9805, hi 1.0395.
                        if (lsfdq[hi] < lsfdq[lo]) {
                            temp = lsfdq[hi];
                            lsfdq[hi] = lsfdq[lo] + (minGap / 2);
                            lsfdq[lo] = temp - minGap / 2;
                        } else {
                            // In order but too close: lo 1.00, hi 1.02 becomes 0.9805 and 1.0395,
                            // a gap of 0.059.
                            lsfdq[lo] -= (minGap / 2);
                            lsfdq[hi] += (minGap / 2);
                        }
                        change = 1; // true
                    }

                    // bound the value by thresholds
                    if (lsfdq[lo] < 0.01f) {
                        // Only the lower element of each pair is bounded to [0.01, 3.14], so the
                        // last value of a vector is moved only by the spacing step above.
                        lsfdq[lo] = 0.01f;
                        change = 1; // true
                    }
                    if (lsfdq[lo] > 3.14f) {
                        lsfdq[lo] = 3.14f;
                        change = 1; // true
                    }
                }
            }
        }
        return (change);
    }

    // Turn LSF quantization into polynomial coeficients
    public static void lspToLpc(float[] a, float[] coef) {
        float st=0;

        float f1[] = new float[CodecConstants.LPC_HALF_ORDER + 1];
        float f2[] = new float[CodecConstants.LPC_HALF_ORDER + 1];

        float hlsp[] = new float[CodecConstants.LPC_HALF_ORDER * 2];
        float FiltMA2_Odd[] = new float[CodecConstants.LPC_HALF_ORDER];
        float FiltMA2_Even[] = new float[CodecConstants.LPC_HALF_ORDER];
        float FiltMA1_Odd[] = new float[CodecConstants.LPC_HALF_ORDER];
        float FiltMA1_Even[] = new float[CodecConstants.LPC_HALF_ORDER];

        // scale the LSF values
        for (int k = 0; k < LPC_N; k++) {
            // Scales the caller's array in place, so coef leaves this method in the scaled domain,
            // and the range test below works on scaled values.
            coef[k] *= CodecConstants.LSF_SCALE;
        }

        // enforce range; if it fails, spread the values evenly
        if ((coef[0] <= 0.0f) || (coef[LPC_N - 1] >= 0.5)) {
            // does not pass, force valid values

            if (coef[0] <= 0.0f)
                coef[0] = 0.022f;

            if (coef[LPC_N - 1] >= 0.5)
                coef[LPC_N - 1] = 0.499f;

            // force even vector spacing between min and max value
            st = (coef[LPC_N - 1] - coef[0])
                    / (float) (LPC_N -1);

            // Spreads the values evenly between the repaired ends: with coef[0] = 0.022 and
            // coef[9] = 0.499, st = 0.477 / 9 = 0.053, giving 0.022, 0.075, 0.128 and so on.
            for (int k = 1; k < LPC_N; k++) {
                coef[k] = coef[k - 1] + st;
            }
        }

        for (int j = 0; j < CodecConstants.LPC_HALF_ORDER; j++) {
            FiltMA2_Odd[j] = 0.0f;
            FiltMA2_Even[j] = 0.0f;
            FiltMA1_Odd[j] = 0.0f;
            FiltMA1_Even[j] = 0.0f;
        }
        for (int j = 0; j < CodecConstants.LPC_HALF_ORDER + 1; j++) {
            f1[j] = 0.0f;
            f2[j] = 0.0f;
        }

        // convert LSFs to the cosine domain
        for (int j = 0; j < CodecConstants.LPC_HALF_ORDER; j++) {
            // Even-indexed cosines drive the f1 chain and odd-indexed ones the f2 chain; the loop
            // reads coef up to index LPC_HALF_ORDER * 2 - 1.
            hlsp[j * 2] = (float) Math.cos(coef[j * 2] * CodecConstants.LSF_COS_SCALE);
            hlsp[j * 2 + 1] = (float) Math.cos(coef[j * 2 + 1] * CodecConstants.LSF_COS_SCALE);
        }

        f1[0] = 0.25f;
        f2[0] = 0.25f;

        // Runs both chains once with input 0.25 and keeps only the section memories; the outputs
        // left in f1 and f2 are overwritten by the main loop, which starts from this primed state.
        for (int k = 0; k < CodecConstants.LPC_HALF_ORDER; k++) {
            f1[k + 1] = f1[k] - 2.0f * hlsp[k * 2] *
                    FiltMA2_Odd[k] + FiltMA2_Even[k];
            f2[k + 1] = f2[k] - 2.0f * hlsp[(k * 2) + 1] *
                    FiltMA1_Odd[k] + FiltMA1_Even[k];

            // Even keeps a section's input from two steps back and Odd from one, so each section
            // computes x(n) - 2·cos·x(n-1) + x(n-2) with x its own input f[k]; the shift must
            // follow the update or the current step would read this step's input.
            FiltMA2_Even[k] = FiltMA2_Odd[k];
            FiltMA2_Odd[k] = f1[k];

            FiltMA1_Even[k] = FiltMA1_Odd[k];
            FiltMA1_Odd[k] = f2[k];
        }

        // Each pass feeds one more sample through both chains, 0.25 and -0.25 at k = 0 and zero
        // afterwards, and a[k + 1] is twice the sum of the last sections' outputs.
        for (int k = 0; k <LPC_N; k++) {
            //recursive filtering operation
            if (k == 0) {
                f1[0] = 0.25f;
                f2[0] =  -0.25f;
            }
            else {
                f1[0] = 0.0f;
                f2[0] = 0.0f;
            }

            for (int j = 0; j < CodecConstants.LPC_HALF_ORDER; j++) {
                f1[j + 1] = f1[j] - 2.0f * hlsp[j * 2] *
                        FiltMA2_Odd[j] + FiltMA2_Even[j];
                f2[j + 1] = f2[j] - 2.0f * hlsp[(j * 2) + 1] *
                        FiltMA1_Odd[j] + FiltMA1_Even[j];

                FiltMA2_Even[j] = FiltMA2_Odd[j];
                FiltMA2_Odd[j] = f1[j];

                FiltMA1_Even[j] = FiltMA1_Odd[j];
                FiltMA1_Odd[j] = f2[j];

            }

            // end of recursive filtering operation

            a[k + 1] = (f1[CodecConstants.LPC_HALF_ORDER] + f2[CodecConstants.LPC_HALF_ORDER])*2.0f;

        }

        // The leading coefficient is set to 1; applyAllPoleFilter never reads coeffs[coeffsOff],
        // so it treats that term as 1.
        a[0] = 1.0f;

    }

    /**
     * Packs byte pairs into 16-bit samples in the given byte order; an odd length leaves the last
     * byte unused. Throws when length is not positive or offset + length passes the array end.
     * Example: bytes 0x34, 0x12 with low_byte_first give 0x1234.
     */
    public static short[] bytesToShorts(byte[] b, int offset, int length, boolean low_byte_first) {
        int sample;
        if (length <= 0 || offset + length > b.length) {
            throw new ArrayIndexOutOfBoundsException("offset: "+offset+", length: "+length+
                    ", array length: "+b.length);
        }
        short[] array = new short[length / 2]; // 16-bit support only
        if (low_byte_first) {
            for (int i = 0; i < array.length; i++) {
                sample = b[offset++] & 0x00FF;
                // The shift binds tighter than the mask, so byte -1 becomes 0xFFFFFF00 and the
                // mask cuts it to 0xFF00, dropping the sign extension.
                sample |= b[offset++] << 8 & 0xFF00;
                // The cast restores the sign: 0xFF00 becomes -256.
                array[i] = (short) sample;
            }
        } else {
            for (int i = 0; i < array.length; i++) {
                sample = b[offset++] << 8 & 0xFF00;
                sample |= b[offset++] & 0X00FF;
                array[i] = (short) sample;
            }
        }
        return array;
    }

    // Fetches a vector of subLength samples at the given lag from the residual memory;
    // lags beyond the memory are built by filtering and repeating the memory
    public static void getCodebookVector(float[] cbVector, float[] prevResidual,
                                         int prevResidualBase, int pitchLag,
                                         int prevResidualLength, int subLength) {

        // Three cases by pitchLag: below pitchLagOffset the vector is copied straight from memory;
        // from repeat upward it is built by interpolation filtering; in between, a stretch is
        // repeated with a short crossfade. With prevResidualLength 85 and subLength 40,
        // pitchLagOffset is 46 and repeat 66, so lag 10 copies, lag 50 repeats and lag 70
        // interpolates.
        float[] prevVector = new float[CodecConstants.CB_MEMORY_LENGTH];
        float[] plcVector = new float[CodecConstants.CB_MEMORY_LENGTH + CodecConstants.INTERP_FILTER_LENGTH + 1];

        int pitchLagOffset = prevResidualLength - subLength + 1;
        int repeat = pitchLagOffset;

        // Only 40-sample subframes get the extra subLength / 2 repeat lags; for other lengths
        // repeat equals pitchLagOffset, so the middle case never occurs.
        if (subLength == 40)
            repeat += (subLength / 2);

        if (pitchLag < pitchLagOffset) {
            // lag inside the memory: plain copy
            System.arraycopy(prevResidual, (prevResidualBase + prevResidualLength) - (pitchLag + subLength),
                    cbVector, 0, subLength);

        } else if (pitchLag >= repeat) {
            pitchLag -= repeat;

            // After subtracting repeat, small lags take an interpolated copy from the padded
            // memory and larger ones an interpolated repeat: lag 70 with the numbers above becomes
            // 4 and takes the copy path.
            if (pitchLag < pitchLagOffset) {
                // pad the memory with zeros on both sides
                for (int i = 0; i < CodecConstants.INTERP_HALF_LENGTH; i++) {
                    plcVector[i] = 0.0f;
                }
                System.arraycopy(prevResidual, prevResidualBase, plcVector, CodecConstants.INTERP_HALF_LENGTH, prevResidualLength);
                for (int i = 0; i < CodecConstants.INTERP_HALF_LENGTH + 1; i++)
                    plcVector[prevResidualLength + CodecConstants.INTERP_HALF_LENGTH + i] = 0.0f;

                // Turns the lag into a start position inside the padded copy, so the filter window
                // for output k starts at pitchLag + k + INTERP_HALF_LENGTH.
                pitchLag = prevResidualLength - (pitchLag + subLength) + 1;
                pitchLag -= CodecConstants.INTERP_HALF_LENGTH;

                for (int i = 0; i < subLength; i++) {
                    cbVector[i] = 0.0f;
                }
                // filter the padded memory with the interpolation filter
                int j = 0;
                for (int k = 0; k < subLength; k++) {
                    int yi = pitchLag + k + CodecConstants.INTERP_HALF_LENGTH;
                    int filterIndex = CodecConstants.INTERP_FILTER_LENGTH - 1;
                    for (int i = 0; i < CodecConstants.INTERP_FILTER_LENGTH; i++) {
                        cbVector[j] += plcVector[yi] * CodecConstants.INTERP_FILTER[filterIndex];
                        yi++;
                        filterIndex--;
                    }
                    j++;
                }
            } else {
                pitchLag -= pitchLagOffset;

                // pad the memory with zeros on both sides
                for (int i = 0; i < CodecConstants.INTERP_HALF_LENGTH; i++) {
                    plcVector[i] = 0.0f;
                }
                System.arraycopy(prevResidual, prevResidualBase, plcVector, CodecConstants.INTERP_HALF_LENGTH, prevResidualLength);
                for (int i = 0; i < CodecConstants.INTERP_HALF_LENGTH; i++)
                    plcVector[prevResidualLength + CodecConstants.INTERP_HALF_LENGTH + i] = 0.0f;

                // The filtered stretch is twice the lag plus subLength and ends at the memory end;
                // lag 2 with subLength 40 filters 44 samples starting at prevResidualLength - 44.
                int lagLength = pitchLag * 2 + subLength;
                int start = prevResidualLength - lagLength;
                int filterStart = start + 1 - CodecConstants.INTERP_HALF_LENGTH;

                for (int i = 0; i < lagLength; i++) {
                    prevVector[start + i] = 0.0f;
                }

                // filter the padded memory with the interpolation filter
                int j = start;
                for (int k = 0; k < lagLength; k++) {
                    int yi = filterStart + k + CodecConstants.INTERP_HALF_LENGTH;
                    int filterIndex = CodecConstants.INTERP_FILTER_LENGTH - 1;
                    for (int i = 0; i < CodecConstants.INTERP_FILTER_LENGTH; i++) {
                        prevVector[j] += plcVector[yi] * CodecConstants.INTERP_FILTER[filterIndex];
                        yi++;
                        filterIndex--;
                    }
                    j++;
                }

                // The vector starts with the last n filtered samples, fades over positions n - 5
                // to n - 1 toward the samples n earlier in weight steps of 0.2, then continues
                // from start + n.
                int n = lagLength / 2;
                int i = n - 5;
                int from = prevResidualLength - n;
                // copy
                System.arraycopy(prevVector, from, cbVector, 0, i);

                // first half of repeated vector
                float xi = 0.0f;
                while (i < n) {
                    cbVector[i] = (1.0f - xi) * prevVector[from + i] + xi * prevVector[start + i];
                    xi += 0.2f;
                    i++;
                }

                // second half of repeated vector
                System.arraycopy(prevVector, start + n, cbVector, n, subLength - n);

            }
        } else {
            // Middle case: the repeated stretch is twice the extra lag plus subLength. Lag 50 with
            // the numbers above gives 48 and half 24: 19 samples are copied from the last 24,
            // positions 19 to 23 fade toward samples 24 earlier with weights 0, 0.2 up to 0.8, and
            // positions 24 to 39 continue from 24 samples before the memory end.
            pitchLag = (pitchLag - pitchLagOffset) * 2 + subLength;

            int half = pitchLag / 2;
            int fadeStart = half - 5;

            int from = prevResidualBase + prevResidualLength - half;

            // copy
            System.arraycopy(prevResidual, from, cbVector, 0, fadeStart);

            // first half of repeated vector
            float xi = 0.0F;
            while (fadeStart < half) {
                cbVector[fadeStart] = (1.0f - xi) *
                        prevResidual[from + fadeStart] +
                        xi * prevResidual[(prevResidualLength + prevResidualBase) - pitchLag + fadeStart];
                xi += 0.2F;
                fadeStart++;
            }

            // second half of repeated vector
            System.arraycopy(prevResidual,
                    (prevResidualBase + prevResidualLength) - pitchLag + half,
                    cbVector, half, subLength - half);

        }
    }

    // Inverse Quant and computing Polynomial Residual
    public static void computeLpcResidual(int s, int[] cbindex, float[] vectorProcessed, int vectorBegin, float[] residual, int uresidual, int mc) {

        // Rebuilds mc residual samples: each codebook index is dequantized with scale
        // 10^STATE_SCALE_TABLE[s] / 4.5, the sequence is reversed and followed by mc zeros, run
        // through synthesizeFilter for 2·mc samples, and the two output halves are reversed and
        // added. mc may be at most 80, since 10 + 2·mc must fit in 170.
        float[] r0 = new float[170];
        float[] mem2 = new float[11];
        float[] r1 = new float[170];

        float bc = (float) Math.pow(10, CodecConstants.STATE_SCALE_TABLE[s]) / 4.5f;

        for (int i = 0; i < 10; i++) {
            r0[i] = 0.0F;
            r1[i] = 0.0F;
        }

        // The FIR coefficients are vectorProcessed[vectorBegin..vectorBegin + 10] in reverse, so
        // tap j uses vectorProcessed[vectorBegin + 10 - j]; the same array from vectorBegin serves
        // as the all-pole denominator.
        for (int i = 0; i < 10; i++) {
            mem2[i] = vectorProcessed[vectorBegin + 10 - i];
        }
        mem2[10] = vectorProcessed[vectorBegin];


        for (int i = 0; i < mc; i++) {

            // Indices are placed in reverse, so with mc = 3 r0[10] comes from cbindex[2] and
            // r0[12] from cbindex[0].
            r0[i + 10] = bc * CodecConstants.STATE_QUANT_TABLE[cbindex[mc - 1 - i]];

        }

        for (int i = 0; i < mc; i++) {

            r0[i + 10 + mc] = 0.0F;

        }

        int doubleLength = mc * 2;
        synthesizeFilter(r0, 10, mem2, vectorProcessed, vectorBegin, doubleLength, 10, r1, 10);


        for (int i = 0; i < mc; i++) {

            // Output i adds reversed sample mc - 1 - i of the first half to the matching sample of
            // the second half, the filter's response to the zero tail.
            residual[uresidual + i] = r1[10 + mc - 1 - i] + r1[10 + doubleLength - 1 - i];
        }
    }

    // out = in1 * coef + in2 * (1 - coef)
    public static void interpolateVectors(float[] out, float[] in1, float[] in2, int in2Begin, float coef, int length) {
        // in1 is read from index 0 and in2 from in2Begin; coef 1 copies in1 and coef 0 copies
        // in2's window.
        float coef2 = 1.0f - coef;
        for (int i = 0; i < length; i++) {
            float w_out = in1[i] * coef;
            out[i] = in2[i + in2Begin] * coef2 + w_out;
        }

    }

    // scales coefficient i by factor^i
    public static void bandwidthExpand(float[] out, int outBegin, float[] in, float factor, int length) {
        // in is read from 0 and out written from outBegin; with factor 0.9, coefficient 2 is
        // multiplied by 0.81.
        out[outBegin] = in[0];
        float chirp = factor;
        for (int i = 1; i < length; i++) {
            out[i + outBegin] = in[i] * chirp;
            chirp *= factor;
        }
    }

    // Apply all-pole filter in place
    public static void applyAllPoleFilter(float[] filtCoef, int offset, float[] coeffs, int coeffsOff, int length, int filterOrder) {

        // Each sample subtracts coeffs[coeffsOff + j] times the sample j before it, which is
        // already filtered since the update is in place; the filterOrder entries before offset act
        // as history and coeffs[coeffsOff] is never read.
        for (int i = 0; i < length; i++) {

            for (int j = 1; j <= filterOrder; j++) {
                filtCoef[i + offset] -= coeffs[coeffsOff + j] *
                        filtCoef[i + offset - j];
            }
        }
    }


    /**
     * b must hold at least 2 * shorts.length bytes and is written from index 0; the layout matches
     * bytesToShorts with the same flag, so -256 with low_byte_first gives 0x00, 0xFF.
     */
    public static void shortsToBytes(short[] shorts, byte[] b, boolean low_byte_first) {
        int i;
        if (low_byte_first) {
            for (i = 0; i < shorts.length; i++) {
                b[i*2] = (byte)((shorts[i])&0xff);
                b[i*2+1] = (byte)((shorts[i]>>>8)&0xff);
            }
        } else {
            for (i = 0; i < shorts.length; i++) {
                b[i*2] = (byte)((shorts[i]>>>8)&0xff);
                b[i*2+1] = (byte)((shorts[i])&0xff);
            }
        }
    }

    /**
     * Sums stage vectors from getCodebookVector, each scaled by its decoded gain: stage 0 writes
     * outVect and later stages add to it. Stage gains come from the 32-, 16- and 8-entry tables in
     * turn, each scaled by the previous gain's magnitude, which dequantize floors at 0.1. cbVects
     * must not exceed 40, the length of decVect.
     */
    public static void reconstructSubframe(float outVect[], int outVectBegin,
                                           int[] index, int indexBegin,
                                           int[] gainIndex, int gainIndexBegin,
                                           float[] inVect, int invectBegin, int inVectLen,
                                           int cbVects, int nStages) {
        int j = 0;
        int x = 0;
        float inVectOut[] = new float[CodecConstants.MAX_CB_STAGES];
        float decVect[] = new float[40];

        inVectOut[0] = dequantize(gainIndex[gainIndexBegin + 0], 1.0F, 32);
        int k = 1;
        if (nStages > 1) {
            inVectOut[k] = dequantize(gainIndex[gainIndexBegin + k], Math.abs(inVectOut[k - 1]), 16);
        }
        k = 2;
        if (nStages > 2) {
            inVectOut[2] = dequantize(gainIndex[gainIndexBegin + k], Math.abs(inVectOut[k - 1]), 8);
        }

        getCodebookVector(decVect, inVect, invectBegin, index[indexBegin + 0], inVectLen, cbVects);

        for (j = 0; j < cbVects; j++) {
            outVect[outVectBegin + x] = inVectOut[0] * decVect[x];
            x++;
        }

        if (nStages > 1) {
            for (k = 1; k < nStages; k++) {
                getCodebookVector(decVect, inVect, invectBegin, index[indexBegin + k], inVectLen, cbVects);

                x = 0;
                for (j = 0; j < cbVects; j++) {
                    outVect[outVectBegin + x] += inVectOut[k] * decVect[x];
                    x++;
                }
            }
        }
    }

}
