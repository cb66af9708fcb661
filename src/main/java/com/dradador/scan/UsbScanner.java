package com.dradador.scan;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dradador.CommunicationType;
import com.util.tools.GLog;

import java.util.Collection;
import java.util.HashMap;

/**
 * Enumeration is synchronous: startScan reports every attached device and then onScanStop in the
 * same call, so timeout and stop have no effect.
 */
public class UsbScanner extends BaseScanner {

    private static final String TAG = "e";
    private final UsbManager usbManager;
    private Context context;

    private final UsbDeviceCallback deviceCallback;

    public UsbScanner(Context context, UsbDeviceCallback callback) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.deviceCallback = callback;
    }

    @Override
    public void setTimeout(int time) {
        GLog.w(TAG, "setTimeout: USB doesn't support this method.");
    }

    @Override
    public void startScan() {
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Collection<UsbDevice> deviceList = devices.values();
        for (UsbDevice device: deviceList) {
            deviceCallback.onDeviceFound(device, context);
        }
        // listener must be set before startScan, because it is called without a null check.
        listener.onScanStop(CommunicationType.USB);
    }

    @Override
    public void stopScan() {
        GLog.w(TAG, "stopScan: USB doesn't support this method.");
    }

    /**
     * Destroy objects
     */
    public void destroy() {
        context = null;
    }

    public interface UsbDeviceCallback {
        void onDeviceFound(UsbDevice usbDevice, Context context);
    }
}
