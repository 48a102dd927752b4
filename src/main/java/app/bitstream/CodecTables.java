/*
 * Builds the per-mode bit-allocation and frame-size tables for a codec frame, choosing one of two
 * fixed sets from CodecConstants by the mode passed to the constructor. The constructor allocates
 * each table at ULP_CLASSES + 2 slots per band, then fills it with System.arraycopy, so every
 * public field is ready once construction returns and nothing in this class changes it afterwards.
 * Modes 20 and 30 differ in block length, subframe counts, LPC count, frame byte size and which
 * constant tables are copied.
 */
package app.bitstream;

public class CodecTables {
	
	public int mode; 
	public int[][] lsfBits;
	public int[] startBits;
	public int[] startFirstBits;
	public int[] scaleBits;
	public int[] stateBits;
	public int[][] extraCbIndex;
	public int[][] extraCbGain;
	public int[][][] cbIndex;
	public int[][][] cbGain;
	
	public int subframeCount;
	public int blockLength;
	public int lpcCount;
	public int analysisSubframeCount;
	public int bytesPerFrame;
	public int stateShortLength;
	
	public CodecTables(int mode) {
		
		this.mode = mode;
		
		// Any mode other than 20 or 30 only prints a message: every array field stays null, every
		// count stays 0, and mode keeps the rejected value.
		if (this.mode != 20 && this.mode != 30){
			System.out.println("Unknown mode " + mode);
		}else{
				// All per-band arrays have ULP_CLASSES + 2 slots. Each copied source must be no
				// longer than that, or arraycopy throws.
				lsfBits = new int[6][(CodecConstants.ULP_CLASSES + 2)];
				
				startBits = new int[(CodecConstants.ULP_CLASSES + 2)];
				startFirstBits = new int[(CodecConstants.ULP_CLASSES + 2)];
				scaleBits = new int[(CodecConstants.ULP_CLASSES + 2)];
				stateBits = new int[(CodecConstants.ULP_CLASSES + 2)];
				
				extraCbIndex = new int[(CodecConstants.CB_NSTAGES)][(CodecConstants.ULP_CLASSES + 2)];
				extraCbGain = new int[(CodecConstants.CB_NSTAGES)][(CodecConstants.ULP_CLASSES + 2)];
				
				cbIndex = new int[6][(CodecConstants.CB_NSTAGES)][(CodecConstants.ULP_CLASSES + 2)];
				cbGain = new int[6][(CodecConstants.CB_NSTAGES)][(CodecConstants.ULP_CLASSES + 2)];

			if (mode == 20) {
				// Both modes give 40 per subframe: 160 / 4 = 40 and 240 / 6 = 40.
				blockLength = 160;
				subframeCount = 4;
				analysisSubframeCount = 2;
				lpcCount = 1;
				bytesPerFrame = CodecConstants.FRAME_SIZE_20MS;
				stateShortLength = 57;
				
				// Copying between int[][] arrays copies the 6 row references, so the rows of
				// lsfBits become the constant rows themselves and the zeroed rows allocated above
				// are dropped; the source must have at least 6 rows.
				System.arraycopy(CodecConstants.LSF_BITS_20MS, 0, lsfBits, 0, 6);
				
				System.arraycopy(CodecConstants.START_BITS_20MS, 0, startBits, 0, CodecConstants.START_BITS_20MS.length);

				System.arraycopy(CodecConstants.START_FIRST_BITS_20MS, 0, startFirstBits, 0, CodecConstants.START_FIRST_BITS_20MS.length);

				System.arraycopy(CodecConstants.SCALE_BITS_20MS, 0, scaleBits, 0, CodecConstants.SCALE_BITS_20MS.length);

				System.arraycopy(CodecConstants.STATE_BITS_20MS, 0, stateBits, 0, CodecConstants.STATE_BITS_20MS.length);

				// This is the same row-reference copy over CB_NSTAGES rows, so writing into
				// extraCbIndex[s][k] would change the shared constant table.
				System.arraycopy(CodecConstants.EXTRA_CB_INDEX_20MS, 0, extraCbIndex, 0, CodecConstants.CB_NSTAGES);

				System.arraycopy(CodecConstants.EXTRA_CB_GAIN_20MS, 0, extraCbGain, 0, CodecConstants.CB_NSTAGES);

				// Only 4 planes are copied, matching subframeCount = 4. Planes 4 and 5 keep the
				// zero-filled arrays allocated above.
				System.arraycopy(CodecConstants.CB_INDEX_20MS, 0, cbIndex, 0, 4);

				System.arraycopy(CodecConstants.CB_GAIN_20MS, 0, cbGain, 0, 4);
			}else if (mode == 30) {
				blockLength = 240;
				subframeCount = 6;
				analysisSubframeCount = 4;
				lpcCount = 2;
				bytesPerFrame = CodecConstants.FRAME_SIZE_30MS;
				stateShortLength = 58;
				
				System.arraycopy(CodecConstants.LSF_BITS_30MS, 0, lsfBits, 0, 6);
				
				System.arraycopy(CodecConstants.START_BITS_30MS, 0, startBits, 0, CodecConstants.START_BITS_30MS.length);

				System.arraycopy(CodecConstants.START_FIRST_BITS_30MS, 0, startFirstBits, 0, CodecConstants.START_FIRST_BITS_30MS.length);

				System.arraycopy(CodecConstants.SCALE_BITS_30MS, 0, scaleBits, 0, CodecConstants.SCALE_BITS_30MS.length);

				System.arraycopy(CodecConstants.STATE_BITS_30MS, 0, stateBits, 0, CodecConstants.STATE_BITS_30MS.length);

				System.arraycopy(CodecConstants.EXTRA_CB_INDEX_30MS, 0, extraCbIndex, 0, CodecConstants.CB_NSTAGES);

				System.arraycopy(CodecConstants.EXTRA_CB_GAIN_30MS, 0, extraCbGain, 0, CodecConstants.CB_NSTAGES);

				// Mode 30 copies all 6 planes, matching subframeCount = 6, so no plane is left
				// zero-filled.
				System.arraycopy(CodecConstants.CB_INDEX_30MS, 0, cbIndex, 0, 6);

				System.arraycopy(CodecConstants.CB_GAIN_30MS, 0, cbGain, 0, 6);
			}
		}
	}
	
}
