package com.dradador.parameters;

/**
 * What answers a device information request: the GWCOMM module, or a TS100 without it.
 */
public enum DeviceInformation {
    GWCOMM, TS100
}
