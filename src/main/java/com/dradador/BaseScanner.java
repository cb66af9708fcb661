/*
 * Discovery front end that owns up to three transport scanners (UDP, BLE, USB), built by subclass
 * calls to startUdpScan, startBleScan or startUsbScan. setCommunicationType attaches one of these
 * scanners, and startScan and stopScan then act on it. Each scanner reports findings to an inner
 * listener. The listener copies raw data to the optional debug callback, asks the matching
 * subclass factory to build a BaseDevice, and passes non-null results to the ScannerCallback. The
 * required order is setSupportedTypes, the matching startXxxScan, setCommunicationType, then
 * startScan. Exceptions thrown by a factory are caught inside the listener.
 */
package com.dradador;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.dradador.scan.BleScanner;
import com.dradador.scan.ScanListener;
import com.dradador.scan.UdpScanner;
import com.dradador.scan.UsbScanner;
import com.util.tools.GLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseScanner implements ScanListener {

    private static final String TAG = "BaseScanner";

    /**
     * Must be filled by setSupportedTypes before setCommunicationType, which reads it.
     */
    private Set<CommunicationType> supportedTypes;

    private UdpScanner udpScanner;
    private BleScanner bleScanner;
    private UsbScanner usbScanner;

    /**
     * The scanner currently attached; startScan calls it directly, so a type must have been set
     * first.
     */
    private com.dradador.scan.BaseScanner scanner;
    private CommunicationType currentType;
    private ScannerCallback scannerCallback;
    private ScanDebugCallback debugCallback;

    private UdpScanner.UdpCallback udpListener = new UdpScanner.UdpCallback() {
        @Override
        public void onReceive(byte[] payload, String hostInetAddress) {
            if (debugCallback != null){
                debugCallback.didReceive(payload, hostInetAddress);
            }
            try {
                // A null device is skipped without notifying the scanner callback.
                BaseDevice device = createUdpDevice(payload, hostInetAddress);
                if (scannerCallback != null && device != null) {
                    scannerCallback.didDiscoveredDevice(device);
                }
            } catch (Exception exception) {
                GLog.v(TAG,"didUdpScanned: " + exception.getMessage());
            }
        }

        @Override
        public void onSend(byte[] data, String inetAddress) {
            if (debugCallback != null){
                debugCallback.didSend(data, inetAddress);
            }
        }
    };

    private BleScanner.ScanResultListener bleListener = new BleScanner.ScanResultListener() {
        @Override
        public void onDeviceFound(byte[] rspData, BluetoothDevice bluetoothDevice, Context context) {
            if (debugCallback != null){
                // The debug label joins the Bluetooth name and address, for example "Name:
                // AA:BB:..".
                debugCallback.didReceive(rspData, bluetoothDevice.getName() + ": " + bluetoothDevice.getAddress());
            }

            try {
                BaseDevice baseDevice = createBleDevice(bluetoothDevice, context);
                Log.d(TAG, "onBleScanned: ");
                if (scannerCallback != null && baseDevice != null) {
                    scannerCallback.didDiscoveredDevice(baseDevice);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    /**
     * USB findings have no debug callback route, unlike UDP and BLE.
     */
    private UsbScanner.UsbDeviceCallback usbListener = (device, context) -> {
        try {
            BaseDevice baseDevice = createUsbDevice(device, context);
            Log.d(TAG, "onUsbDeviceFound: ");
            if (scannerCallback != null && baseDevice != null){
                scannerCallback.didDiscoveredDevice(baseDevice);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    };

    public CommunicationType getCurrentCommunicationType() {
        return this.currentType;
    }

    /**
     * Destroys only the scanners that were created and drops listeners and callbacks, so a
     * startXxxScan call made afterwards would register a null listener.
     */
    public void onDestroy(){
        if (udpScanner != null){
            udpScanner.destroy();
        }
        if (bleScanner != null){
            bleScanner.destroy();
        }
        if (usbScanner != null){
            usbScanner.destroy();
        }
        udpListener = null;
        bleListener = null;
        usbListener = null;

        debugCallback = null;
        scannerCallback = null;
    }

    @Override
    public void onScanStop(CommunicationType communicationType) {
        if (scannerCallback != null) {
            scannerCallback.didScanStop();
        }
    }

    /**
     * The active scanner is stopped before the new one is attached. A type in the supported set
     * that has no case here, such as TCP, still becomes currentType but returns false and leaves
     * the previous scanner attached. The matching startXxxScan must have run first, since
     * attachScanner calls into that scanner.
     */
    public boolean setCommunicationType(CommunicationType type) {
        boolean isSet = true;
        if (supportedTypes.contains(type)) {
            this.currentType = type;
            switch (type) {
                case BLE:
                    stopScan();
                    attachScanner(bleScanner);
                    break;
                case UDP:
                    stopScan();
                    attachScanner(udpScanner);
                    break;
                case USB:
                    stopScan();
                    attachScanner(usbScanner);
                    break;
                default:
                    Log.w(TAG, "setCommunicationType: UHF didn't support " + type.name());
                    isSet = false;
            }
        } else {
            Log.w(TAG, "Not Support this kind of communication type!");
            isSet = false;
        }
        return isSet;
    }

    public void setScanDebugCallback(ScanDebugCallback debugCallback) {
        this.debugCallback = debugCallback;
    }

    public void startScan() {
        scanner.startScan();
    }

    public synchronized void stopScan() {
        Log.d(TAG, "stopScan: ");
        if (scanner != null){
            scanner.stopScan();
        }
    }

    protected void setScannerCallback(ScannerCallback scannerCallback) {
        this.scannerCallback = scannerCallback;
    }

    /**
     * The timeout in milliseconds is applied to the attached scanner before starting.
     */
    public void startScan(int scanMillis) {
        scanner.setTimeout(scanMillis);
        scanner.startScan();
    }

    /**
     * The default throws; the UDP listener catches it and logs it, so a subclass overrides only
     * the factories for transports it scans.
     */
    protected BaseDevice createUdpDevice(byte[] payload, String hostInetAddress) throws Exception {
        throw new Exception("must overwrite this method if scan through udp");
    }

    protected BaseDevice createBleDevice(BluetoothDevice bluetoothDevice, Context context) throws Exception {
        throw new Exception("must overwrite this method if scan through ble");
    }

    protected BaseDevice createUsbDevice(UsbDevice device, Context context) throws Exception {
        throw new Exception("must overwrite this method if scan through usb");
    }

    /**
     * Passed to UdpScanner when startUdpScan constructs it.
     */
    protected abstract byte[] getScanPayload();

    protected void startUsbScan(Context context){
        usbScanner = new UsbScanner(context, usbListener);
    }

    protected void startUdpScan(int port) {
        udpScanner = new UdpScanner(port, getScanPayload(), 2000);
        udpScanner.setCallback(udpListener);
    }

    protected void startBleScan(List<ScanFilter> filters, Context context) {
        bleScanner = new BleScanner(context, filters, 2000);
        bleScanner.setScanResultListener(bleListener);
    }

    protected void setSupportedTypes(CommunicationType[] types){
        supportedTypes = new HashSet<>(Arrays.asList(types));
    }

    /**
     * Registering this object as listener routes the scanner's onScanStop to
     * ScannerCallback.didScanStop.
     */
    private void attachScanner(com.dradador.scan.BaseScanner scanner) {
        scanner.setScanListener(this);
        this.scanner = scanner;
    }

    protected class ScanException extends Exception {
        ScanException(String msg) {
            super(msg);
        }
    }
}
