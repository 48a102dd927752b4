/*
 * Holds the global frame length in milliseconds, 30 by default, that audio codec configs read.
 */
package app.bitstream;

public class FrameConfig {

    public static int frameMillis = 30;
}
