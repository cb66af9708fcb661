/*
 * Callback that receives the bytes a transceiver got from its device or has sent to it.
 */
package com.util.io.device.transceiver;

import com.dradador.CommunicationType;

public interface OnTransceivedListener {
    void onTransceiverReceive(String deviceId, CommunicationType communicationType, byte[] data);
    void onTransceiverSend(String deviceId, CommunicationType communicationType, byte[] data);

}
