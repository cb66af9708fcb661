package com.dradador;

/**
 * Tells the app about the state of the link to a reader.
 */
public interface CommunicationCallback {
    void didUpdateConnection(ConnectionState state, CommunicationType type);

    void didConnectionTimeout(CommunicationType type);
}
