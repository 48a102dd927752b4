package app.bitstream;

 public class BitBuffer {

     // total number of bits written so far
     public int bitCount;
     // one byte per char
     public char[] buffer;

     // bit position inside the current byte (0..8)
     public int bitOffset = 0;
     public int byteIndex = 0;


     // splits a value into its high part (above lsbLengh..valueCount) and the remaining low bits
     public IntRange splitBits(int integer, int lsbLengh, int valueCount) {
         int msbStart = valueCount - lsbLengh;
         IntRange result = new IntRange();
         result.rangeStart = integer >>> msbStart;
         result.rangeEnd = integer - (result.rangeStart << msbStart);
         return result;
     }


     public BitBuffer(int bitCount) {
         this.buffer = new char[bitCount];
         this.bitCount = 0;
     }


     // reads bitsToRead bits, most significant first
     public int readBits(int bitsToRead) {
         int result = 0;
        while(bitsToRead > 0) {
            if (this.bitOffset == 8) {
                this.byteIndex++;
                this.bitOffset = 0;
            }

            int freeBits = 8 - this.bitOffset;
            if (freeBits >= bitsToRead) {
                int moveRight = 8 - bitsToRead;
                result += (this.buffer[this.byteIndex] << this.bitOffset & 255) >>> moveRight;
                this.bitOffset += bitsToRead;
                bitsToRead = 0;
            } else {
                int moveRight = 8 - bitsToRead;
                if (moveRight > 0) {
                    result += (this.buffer[this.byteIndex] << this.bitOffset & 255) >>> moveRight;
                } else {
                    int moveLeft = bitsToRead - 8;
                    result += (this.buffer[this.byteIndex] << this.bitOffset & 255) << moveLeft;
                }

                this.bitOffset = 8;
                bitsToRead -= freeBits;
            }
        }

        return result;
     }


     // appends the low bitsToWrite bits of valueToWrite, most significant first
     public void writeBits(int valueToWrite, int bitsToWrite) {
        this.bitCount += bitsToWrite;
        if(this.bitOffset == 0) {
            this.buffer[this.byteIndex] = '\u0000';
        }

        while(bitsToWrite > 0) {
            if(this.bitOffset == 8) {
                this.bitOffset = 0;
                ++this.byteIndex;
                this.buffer[this.byteIndex] = 0;
            }

            int freeBits = 8 - this.bitOffset;
            if(bitsToWrite <= freeBits) {
                int chunkToWrite = valueToWrite << freeBits - bitsToWrite;
                char currentByte = this.buffer[this.byteIndex];
                this.buffer[this.byteIndex] = (char)(currentByte | chunkToWrite);
                this.bitOffset += bitsToWrite;
                bitsToWrite = 0;
            } else {
                char currentByte = this.buffer[this.byteIndex];
                int shiftCount = bitsToWrite - freeBits;
                int chunkToWrite = valueToWrite >>> shiftCount;
                this.buffer[this.byteIndex] = (char)(currentByte | chunkToWrite);
                this.bitOffset = 8;
                valueToWrite -= chunkToWrite << shiftCount;
                bitsToWrite = shiftCount;
            }
        }
     }

 }
