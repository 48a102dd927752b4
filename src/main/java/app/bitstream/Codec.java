/*
 * Marker interface with no members, implemented by the codec base class.
 */
package app.bitstream;

public interface Codec {
}
