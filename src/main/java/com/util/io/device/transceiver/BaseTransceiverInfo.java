/*
 * Read-only identity of a device: its id, display name and communication type.
 */
package com.util.io.device.transceiver;

import com.dradador.CommunicationType;

public interface BaseTransceiverInfo {
    String getDeviceId();

    String getDeviceName();

    CommunicationType getCommunicationType();
}
