package com.dradador;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradador.UHF.UhfClassVersion;

/**
 * Scanner that turns UDP and BLE discovery results into TS100 devices.
 */
public class TS100Scanner extends UHFScanner {

    public TS100Scanner(Context context, ScannerCallback callback, CommunicationType communicationTypes) {
        super(UhfClassVersion.TS100, context, callback, communicationTypes);
    }

    @Override
    protected BaseDevice createUdpDevice(byte[] payload, String deviceIP) throws ScanException {
        // Device info parsed from the UDP payload is labelled with the TS100 class name.
        BaseDeviceInfo deviceInfo = parseTcpDeviceInfo(payload, deviceIP, UhfClassVersion.TS100.name());
        return new TS100(deviceInfo);
    }

    @Override
    protected BaseDevice createBleDevice(BluetoothDevice bluetoothDevice, Context context) {
        // The BLE device is built on a connection made from the discovered Bluetooth device, once
        // UHFScanner has matched its name to TS100 (as the UDP path matches the reply).
        return super.createBleDevice(bluetoothDevice, context);
    }
}
