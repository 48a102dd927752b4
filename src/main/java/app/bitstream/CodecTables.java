package app.bitstream;

/**
 * Per-mode codec parameters and tables. Only modes 20 and 30 fill anything. Any other mode leaves
 * every array null and every number 0.
 */
public class CodecTables {
	
	public int mode; 
	public int[][] channelTable;
	public int[] bandWidths;
	public int[] bandOffsets;
	public int[] bandScales;
	public int[] bandLimits;
	public int[][] coefsA;
	public int[][] coefsB;
	public int[][][] tableX;
	public int[][][] tableY;
	
	public int subframes;
	public int bitRate;
	public int shift;
	public int stepA;
	public int order;
	public int pitchLag;
	
	public CodecTables(int mode) {
		
		this.mode = mode;
		
		// 0x14 and 0x1e are 20 and 30, the two modes handled below.
		if (this.mode != 0x14 && this.mode != 0x1e){
			System.out.println("Unknown mode " + mode);
		}else{
				// All per-band arrays have bandCount + 2 slots. Each copied source must be no
				// longer than that, or arraycopy throws.
				channelTable = new int[6][(CodecConstants.bandCount + 2)];
				
				bandWidths = new int[(CodecConstants.bandCount + 2)];
				bandOffsets = new int[(CodecConstants.bandCount + 2)];
				bandScales = new int[(CodecConstants.bandCount + 2)];
				bandLimits = new int[(CodecConstants.bandCount + 2)];
				
				coefsA = new int[(CodecConstants.coefRowCount)][(CodecConstants.bandCount + 2)];
				coefsB = new int[(CodecConstants.coefRowCount)][(CodecConstants.bandCount + 2)];
				
				tableX = new int[6][(CodecConstants.coefRowCount)][(CodecConstants.bandCount + 2)];
				tableY = new int[6][(CodecConstants.coefRowCount)][(CodecConstants.bandCount + 2)];

			if (mode == 20) {
				bitRate = 0xa0;
				subframes = 4;
				stepA = 2;
				shift = 1;
				order = CodecConstants.order20;
				int siLength = CodecConstants.siLength20;
				pitchLag = 57;
				
				// This copies row references, so these rows are the CodecConstants rows
				// themselves. Writing into them changes the shared tables.
				System.arraycopy(CodecConstants.channelTable20, 0, channelTable, 0, 6);
				
				System.arraycopy(CodecConstants.bandWidths20, 0, bandWidths, 0, CodecConstants.bandWidths20.length);

				System.arraycopy(CodecConstants.bandOffsets20, 0, bandOffsets, 0, CodecConstants.bandOffsets20.length);

				System.arraycopy(CodecConstants.bandScales20, 0, bandScales, 0, CodecConstants.bandScales20.length);

				System.arraycopy(CodecConstants.bandLimits20, 0, bandLimits, 0, CodecConstants.bandLimits20.length);

				System.arraycopy(CodecConstants.coefsA20, 0, coefsA, 0, CodecConstants.coefRowCount);

				System.arraycopy(CodecConstants.coefsB20, 0, coefsB, 0, CodecConstants.coefRowCount);

				// Only 4 planes are copied, matching subframes = 4. Planes 4 and 5 keep the
				// zero-filled arrays allocated above.
				System.arraycopy(CodecConstants.tableX20, 0, tableX, 0, 4);

				System.arraycopy(CodecConstants.tableY20, 0, tableY, 0, 4);
			}else if (mode == 30) {
				bitRate = 240;
				subframes = 6;
				stepA = 4;
				shift = 2;
				order = CodecConstants.order30;
				int xiLength = CodecConstants.xiLength30;
				pitchLag = 58;
				
				System.arraycopy(CodecConstants.channelTable30, 0, channelTable, 0, 6);
				
				System.arraycopy(CodecConstants.bandWidths30, 0, bandWidths, 0, CodecConstants.bandWidths30.length);

				System.arraycopy(CodecConstants.bandOffsets30, 0, bandOffsets, 0, CodecConstants.bandOffsets30.length);

				System.arraycopy(CodecConstants.bandScales30, 0, bandScales, 0, CodecConstants.bandScales30.length);

				System.arraycopy(CodecConstants.bandLimits30, 0, bandLimits, 0, CodecConstants.bandLimits30.length);

				System.arraycopy(CodecConstants.coefsA30, 0, coefsA, 0, CodecConstants.coefRowCount);

				System.arraycopy(CodecConstants.coefsB30, 0, coefsB, 0, CodecConstants.coefRowCount);

				System.arraycopy(CodecConstants.tableX30, 0, tableX, 0, 6);

				System.arraycopy(CodecConstants.tableY30, 0, tableY, 0, 6);
			}
		}
	}
	
}
