/*
 * Callback told when a scan ends, with the transport type that ended it.
 */
package com.dradador.scan;

import com.dradador.CommunicationType;

public interface ScanListener {
    void onScanStop(CommunicationType commType);
}
