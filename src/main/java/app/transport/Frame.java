/*
 * Parsed protocol frame, exposing its validity, kind and payload bytes.
 */
package app.transport;

public interface Frame {
    boolean isValid();
    byte[] getEncoded();
    boolean isError();
    boolean isComplete();
    boolean isEvent();
    byte[] getData();
}
