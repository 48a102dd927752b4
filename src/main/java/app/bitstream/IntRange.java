/*
 * Plain holder for an integer start and end, both zero until set.
 */
package app.bitstream;

public class IntRange {

    public int rangeStart = 0;
    public int rangeEnd = 0;
}
