/*
 * Shared state for scanners: the timeout, ScanListener, Handler and scanning flag that subclasses
 * use to start, stop and report the end of scans.
 */
package com.dradador.scan;

import android.os.Handler;

public abstract class BaseScanner {

    protected int timeout;
    ScanListener listener;
    protected Handler handler;
    protected boolean scanning = false;

    public abstract void setTimeout(int timeout);

    public void setScanListener(ScanListener listener){
        this.listener = listener;
    }

    public abstract void startScan();

    public abstract void stopScan();
}
