package com.dradador;

/**
 * The link a reader is reached over.
 */
public enum CommunicationType {
    BLE, TCP, UDP, USB
}
