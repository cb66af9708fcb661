package com.dradador;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradador.UHF.UhfClassVersion;

/**
 * This class is a UHF scanner.
 */
public class UR0250Scanner extends UHFScanner {

    /**
     * Initialize the scanner.
     * @param context System interface to application environment.
     * @param scannerCallback Callback handler when a device is found.
     * @param communicationType The way of communication to connect to other hardware.
     */
    public UR0250Scanner(Context context, ScannerCallback scannerCallback,
                       CommunicationType communicationType) {
        // Ties the base scanner to the UR0250 class version for every communication type.
        super(UhfClassVersion.UR0250, context, scannerCallback, communicationType);
    }

    /**
     * To create the UHF device from a network response.
     * @param responsePacket The response packet.
     * @param senderIp The address the response came from.
     * @return The created device.
     * @throws BaseScanner.ScanException If the device info cannot be parsed.
     */
    @Override
    protected BaseDevice createUdpDevice(byte[] responsePacket, String senderIp)
        throws BaseScanner.ScanException {
        // Network replies are parsed with the UR0250 class version name attached to the device
        // info.
        BaseDeviceInfo deviceInfo = parseTcpDeviceInfo(responsePacket, senderIp,
            UhfClassVersion.UR0250.name());
        return new UR0250(deviceInfo);
    }

    /**
     * To create the UHF device through BLE interface.
     * @param device The bluetooth device.
     * @param context The application context.
     * @return The created device.
     */
    @Override
    protected BaseDevice createBleDevice(BluetoothDevice device, Context context) {
        // The BLE link is built from the scanner's UUID constants, so every device found this way
        // uses the same service and characteristics; UHFScanner keeps only names matching UR0250
        // (as the UDP path matches the reply).
        return super.createBleDevice(device, context);
    }
}
