package com.dradador;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradador.UHF.UhfClassVersion;

/**
 * Scanner that creates TS800 devices from UDP or BLE discovery.
 */
public class TS800Scanner extends UHFScanner {

    public TS800Scanner(Context context, ScannerCallback callback, CommunicationType type) {
        super(UhfClassVersion.TS800, context, callback, type);
    }

    @Override
    protected BaseDevice createUdpDevice(byte[] udpPayload, String senderIp) throws ScanException {
        // The parsed info is tagged with the TS800 class name; parse failures propagate as
        // ScanException.
        BaseDeviceInfo info = parseTcpDeviceInfo(udpPayload, senderIp,
                UhfClassVersion.TS800.name());
        return new TS800(info);
    }

    @Override
    protected BaseDevice createBleDevice(BluetoothDevice bluetoothDevice, Context context) {
        // BLE devices use the package-private Transport constructor with the new connection, once
        // UHFScanner has matched their name to TS800 (as the UDP path matches the reply).
        return super.createBleDevice(bluetoothDevice, context);
    }
}
