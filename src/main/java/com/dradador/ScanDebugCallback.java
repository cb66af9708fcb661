package com.dradador;

/**
 * Receives the raw bytes a scan sends and receives, with where they went or came from.
 */
public interface ScanDebugCallback {
    void didReceive(byte[] data, String from);

    void didSend(byte[] data, String to);
}
