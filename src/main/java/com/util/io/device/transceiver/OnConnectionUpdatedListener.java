/*
 * Callback for transceiver connection state changes and, separately, for a connect attempt that
 * timed out.
 */
package com.util.io.device.transceiver;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;

public interface OnConnectionUpdatedListener {

    void onUpdateConnection(CommunicationType communicationType, ConnectionState connectionState);

    void onConnectionTimeout(CommunicationType communicationType);
}
