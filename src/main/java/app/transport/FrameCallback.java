/*
 * Callback that receives each parsed frame of one concrete Frame type.
 */
package app.transport;

public interface FrameCallback<T extends Frame> {
    void onFrame(T frame);
}
