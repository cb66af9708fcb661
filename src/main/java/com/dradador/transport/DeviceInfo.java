/*
 * Read-only view of a device as a string identifier and a name.
 */
package com.dradador.transport;

public interface DeviceInfo {
    String getDeviceId();

    String getDeviceName();
}
