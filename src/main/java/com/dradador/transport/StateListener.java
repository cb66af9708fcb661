/*
 * Callback through which a transport reports connection state changes and disconnects, tagged with
 * its link type.
 */
package com.dradador.transport;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;

public interface StateListener {
    void onDisconnected(CommunicationType communicationType);

    void onStateChanged(CommunicationType communicationType, ConnectionState connectionState);
}
