package com.dradador;

/**
 * The state of the link to a reader.
 */
public enum ConnectionState {
    CONNECTED, CONNECTING, DISCONNECTED
}
