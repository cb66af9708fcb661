/*
 * Callback for the bytes a transport has written to or read from a device, tagged with the device
 * id and the link type.
 */
package com.dradador.transport;

import com.dradador.CommunicationType;

public interface DataListener {
    void onDataSent(String deviceId, CommunicationType communicationType, byte[] data);

    void onDataReceived(String deviceId, CommunicationType communicationType, byte[] data);
}
