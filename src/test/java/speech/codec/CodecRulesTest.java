/*
 * Checks the voice path's codec helpers one rule at a time: a frame round trip through the encoder
 * and IlbcCodec, spacing of line spectral values, and payload wrapping with keystream masking.
 * Each test builds its own input. The first test sets the static FrameConfig.frameMillis, which
 * keeps that value for later tests in the same JVM.
 */
package speech.codec;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

import app.bitstream.AudioCodecConfig;
import app.bitstream.FrameConfig;
import app.bitstream.IlbcCodec;

/** The coding, packing and masking rules a voice packet goes through. */
public class CodecRulesTest {

    @Test
    public void aToneBlockCodesTo190BytesAndBackTo1600() {
        FrameConfig.frameMillis = 20; // as VoiceService sets it
        AudioCodecConfig encoder = new AudioCodecConfig();
        // Runs after frameMillis is set to 20, the order this test relies on.
        encoder.updateFrameSize();
        short[] tone = new short[800];
        // A sine of amplitude 8000 that repeats every 16 samples (pi/8 per step); 800 samples fill
        // the 1600 bytes as 16-bit values.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(Math.PI * i / 8));
        byte[] pcm = new byte[1600];
        CodecMath.shortsToBytes(tone, pcm, true);

        byte[] frames = SpeechCodec.encodeFrames(pcm, encoder);
        assertEquals(190, frames.length);
        byte[] back = SpeechCodec.decodeFrames(frames, new IlbcCodec(), 1600);
        assertEquals(1600, back.length);
        int loudest = 0;
        // A peak above 4000, half the input amplitude, shows the tone survives decoding instead of
        // coming back silent or near silent.
        for (short s : CodecMath.bytesToShorts(back, 0, 1600, true)) loudest = Math.max(loudest, Math.abs(s));
        assertTrue(loudest > 4000);
    }

    @Test
    public void lsfSpacingSwapsAReversedPairApart() {
        float[] lsf = {0.5f, 0.3f, 0.8f};
        // The reversed pair 0.5, 0.3 is swapped and spread around its midpoint 0.4 to 0.4 − 0.1195
        // and 0.4 + 0.1195; 0.8 is left alone and the call returns 1.
        assertEquals(1, CodecMath.enforceLspSpacing(lsf, 3, 1));
        assertArrayEquals(new float[]{0.2805f, 0.5195f, 0.8f}, lsf, 1e-4f);
    }

    @Test
    public void packingAndMaskingUndoExactlyAndOnlyWhole() {
        byte[] data = SpeechCodec.randomBytes(190);
        byte[] packed = SpeechCodec.wrapPayload(data);
        // Wrapping 190 bytes adds 32, giving 222.
        assertEquals(222, packed.length);
        assertArrayEquals(data, SpeechCodec.unpackPayload(packed));
        byte[] stream = SpeechCodec.deriveKeystream(SpeechCodec.randomBytes(32), 222);
        // Adding and then subtracting the same 222-byte keystream gives back the packed bytes.
        assertArrayEquals(packed, SpeechCodec.subtractStream(stream, SpeechCodec.addStream(stream, packed, 222), 222));

        // Flipping the low bit of byte 0 changes at least one of bytes 1 to 189 after unpacking,
        // so the damage spreads beyond the flipped byte.
        packed[0] ^= 1; // one changed bit spoils all of it
        byte[] spoiled = SpeechCodec.unpackPayload(packed);
        assertFalse(Arrays.equals(Arrays.copyOfRange(data, 1, 190), Arrays.copyOfRange(spoiled, 1, 190)));
    }
}
