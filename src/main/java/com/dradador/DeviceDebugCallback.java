package com.dradador;

/**
 * Receives the raw bytes exchanged with the reader, tagged with their communication type, for
 * tracing traffic.
 */
public interface DeviceDebugCallback {

    /**
     * Will be called when device received data.
     * @param receivedBytes data received
     * @param commType indicate which communication type by the data transmitted and received
     */
    void didReceive(byte[] receivedBytes, CommunicationType commType);

    /**
     * Will be called when device sent data to reader
     * @param bytes data sent to reader
     * @param commType indicate which communication type by the data transmitted and received
     */
    void didSend(byte[] bytes, CommunicationType commType);
}
