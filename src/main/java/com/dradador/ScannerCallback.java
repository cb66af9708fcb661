package com.dradador;

/**
 * Tells the app about the readers a scan finds and when the scan stops.
 */
public interface ScannerCallback {
    void didDiscoveredDevice(BaseDevice device);

    void didScanStop();
}
