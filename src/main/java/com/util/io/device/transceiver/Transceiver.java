package com.util.io.device.transceiver;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;

/**
 * One device link. Subclasses fire the listeners set here and must check each for null first,
 * since neither setter rejects null.
 */
public abstract class Transceiver {

    // Fields
    protected OnConnectionUpdatedListener connectionUpdatedListener;
    protected OnTransceivedListener transceivedListener;

    // Public methods

    /**
     * Set OnConnectionUpdatedListener
     *
     * @param connectionUpdatedListener
     */
    public void setOnConnectionUpdatedListener(OnConnectionUpdatedListener connectionUpdatedListener) {
        this.connectionUpdatedListener = connectionUpdatedListener;
    }

    /**
     * Set OnTransceivedListener
     *
     * @param transceivedListener
     */
    public void setOnTransceivedListener(OnTransceivedListener transceivedListener) {
        this.transceivedListener = transceivedListener;
    }

    /**
     * Connect to the wireless device
     */
    public abstract void connect();

    /**
     * Destroy the transceiver
     */
    public abstract void destroy();

    /**
     * disconnect to the wireless device.
     */
    public abstract void disconnect();

    /**
     * Abstract so each subclass defines identity; BleTransceiver compares device ids.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * @return CommunicationType
     */
    public abstract CommunicationType getCommunicationType();

    /**
     * @return getConnectionState
     */
    public abstract ConnectionState getConnectionState();

    /**
     * @return getDefaultChannelId
     */
    public abstract String getDefaultChannelId();

    /**
     * @return getDeviceId
     */
    public abstract String getDeviceId();

    /**
     * @return getDeviceName
     */
    public abstract String getDeviceName();

    /**
     * Send the data to the destination
     *
     * @param data
     */
    public abstract void send(byte[] data);

    /**
     * Send the data to the destination
     *
     * @param data
     * @param connectionId
     */
    public abstract void send(byte[] data, String connectionId);

}
