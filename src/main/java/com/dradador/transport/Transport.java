/*
 * Base for one device link. Subclasses implement connect, send, release and destroy and report
 * state and device identity, while the two listener fields set here are read by subclasses to
 * report state changes and data. Equality is abstract, so each subclass decides what makes two
 * links the same.
 */
package com.dradador.transport;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;

public abstract class Transport {
    protected StateListener stateListener;
    protected DataListener dataListener;

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public abstract void connect();

    public abstract void send(byte[] data);

    /**
     * Both shown subclasses ignore deviceId and forward to send(byte[]).
     */
    public abstract void send(byte[] data, String deviceId);

    public abstract void destroy();

    public abstract void release();

    public abstract CommunicationType getCommunicationType();

    public abstract ConnectionState getConnectionState();

    public abstract String getDeviceId();

    public abstract String getDeviceAddress();

    public abstract String getProductName();

    @Override
    public abstract boolean equals(Object o);
}
