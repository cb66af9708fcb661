/*
 * Finds UHF reader devices over BLE, UDP and USB and turns a found device into the model class
 * that matches the configured class version, or null when it does not match. The constructor
 * starts all three scans through BaseScanner. The scan then calls createBleDevice, createUdpDevice
 * or createUsbDevice, and each routes to a helper that checks the device's name against
 * classVersion before it picks a model. UDP replies are first parsed from a slash-separated text
 * message. Every helper reads the shared classVersion field, which setClassVersion can replace at
 * any time.
 */
package com.dradador;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.ParcelUuid;

import com.dradador.UHF.UhfClassVersion;
import com.dradador.transport.BleConnection;
import com.util.tools.GLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * @brief : Scan available UHF BLE/UDP/USB devices
 */
public class UHFScanner extends BaseScanner {
    private final static String TAG = UHFScanner.class.getSimpleName();
    /**
     * Passed to setSupportedTypes in the constructor, so only BLE, UDP and USB are offered as
     * communication types.
     */
    private final static CommunicationType[] supportedCommunicationTypes = new CommunicationType[]{CommunicationType.BLE, CommunicationType.UDP, CommunicationType.USB};

    /**
     * Sent as the UDP discovery request and returned by getScanPayload.
     */
    private static final byte[] scanPayload = "GX".getBytes();
    static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID notifyCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID writeCharUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID readCharUuid = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID indicateCharUuid = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Bluetooth Client Characteristic Configuration descriptor, which
     * enables notifications and indications on a characteristic.
     */
    static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final List<ScanFilter> scanFilters = new ArrayList<>();
    private UhfClassVersion classVersion;

    static {
        // Filled once per class load, so every BLE scan reports only advertisers of serviceUuid.
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
    }

    public UHFScanner(
            UhfClassVersion classVersionIn,
            Context context,
            ScannerCallback scannerCallback,
            CommunicationType communicationType) {
        setSupportedTypes(supportedCommunicationTypes);

        startBleScan(scanFilters, context);
        startUdpScan(65535);
        startUsbScan(context);

        // The callback is registered only when setCommunicationType accepts the requested type;
        // otherwise no callback is set.
        if (setCommunicationType(communicationType)) {
            setScannerCallback(scannerCallback);
        }

        this.classVersion = classVersionIn;
    }

    /**
     * Creates the BleConnection first, then returns a model only when the Bluetooth name is
     * non-null and contains classVersion's name. Because "TS100A" contains "TS100", a TS100 class
     * version rejects names that contain "TS100A". For example, "TS100A-01" with TS100 gives null.
     */
    private BaseDevice getBleBaseDevice(
            Context context,
            BluetoothDevice device) {
        final BleConnection bleConnection = createBleConnection(context, device);
        final String btDeviceName = device.getName();

        // Unnamed devices cannot be matched against the class version
        if (btDeviceName != null && btDeviceName.contains(classVersion.name())) {
            switch (classVersion) {
                case UR0250:
                    return new UR0250(bleConnection);
                case TS100:
                    if (!btDeviceName.contains(UhfClassVersion.TS100A.name())) {
                        return new TS100(bleConnection);
                    }
                    break;
                case TS100A:
                    return new TS100A(bleConnection);
                case TS800:
                    return new TS800(bleConnection);
                case PWD100:
                    return new PWD100(bleConnection);
                default:
                    GLog.w(TAG, "getBleBaseDevice: Not supported Class Version: " + classVersion);
                    break;
            }
        }

        return null;
    }

    /**
     * Binds the connection to the fixed service and characteristic UUIDs above, so every model
     * built over BLE uses the same GATT layout.
     */
    BleConnection createBleConnection(
            Context context,
            BluetoothDevice bluetoothDevice) {
        return new BleConnection(
                context,
                bluetoothDevice,
                serviceUuid,
                writeCharUuid,
                notifyCharUuid,
                indicateCharUuid,
                readCharUuid,
                clientConfigUuid);
    }

    /**
     * Only devices created after this call use the new version. A null argument throws
     * NullPointerException at name().
     */
    public void setClassVersion(UhfClassVersion classVersionIn) {
        GLog.v(TAG, "setClassVersion: " + classVersionIn.name());
        this.classVersion = classVersionIn;
    }

    /**
     * A reply is accepted only if it splits on "/" into exactly six fields, field 0 contains "GA",
     * and the text of field 5 before its first "_" contains classVersion; otherwise a
     * ScanException is thrown. For example, "GAab/1/2/3/4/TS800_v" with "TS800" passes, and the
     * builder receives "TS800_v", "ab", the sender IP and "1". The bytes are decoded with the
     * platform default charset.
     */
    BaseDeviceInfo parseTcpDeviceInfo(
            byte[] deviceInfoBs,
            String hostIp,
            String classVersion) throws ScanException {
        final String scannedMessage = new String(deviceInfoBs);
        GLog.v(TAG, "getTcpBaseDeviceInfo: RX: " + scannedMessage);

        if (scannedMessage.split("/").length != 6
                || !scannedMessage.split("/")[0].contains("GA")
                || !scannedMessage.split("/")[5].split("_")[0].contains(classVersion)) {
            throw new ScanException("Unrecognized reply message!");
        }

        GLog.v(TAG, "getTcpBaseDeviceInfo: class version: " + classVersion);
        return new BaseDeviceInfo
                .Builder()
                .setTcpTransceiverInfo(
                        scannedMessage.split("/")[5],
                        scannedMessage.split("/")[0].substring(2),
                        hostIp,
                        scannedMessage.split("/")[1])
                .build();
    }

    /**
     * BaseScanner sends this payload during the UDP scan.
     */
    @Override
    protected byte[] getScanPayload() {
        return scanPayload;
    }

    /**
     * A ScanException from parsing goes up to the caller, and no device is created.
     */
    @Override
    protected BaseDevice createUdpDevice(
            byte[] bytes,
            String senderIp) throws ScanException {
        BaseDeviceInfo baseDeviceInfo = parseTcpDeviceInfo(bytes, senderIp, classVersion.name());
        GLog.v(TAG, "parseUdpReceive");
        return createTcpDevice(baseDeviceInfo);
    }

    @Override
    protected BaseDevice createBleDevice(
            BluetoothDevice bluetoothDevice,
            Context context) {
        GLog.v(TAG, "parseBleReceive");
        return getBleBaseDevice(context, bluetoothDevice);
    }

    @Override
    protected BaseDevice createUsbDevice(
            UsbDevice usbDevice,
            Context context) {
        GLog.v(TAG, "parseUsbReceive");
        return getUsbBaseDevice(context, usbDevice);
    }

    /**
     * Uses the same matching as the BLE path, including the TS100/TS100A exclusion, but reads the
     * name from the parsed device info. Unsupported versions are logged and give null.
     */
    private BaseDevice createTcpDevice(BaseDeviceInfo baseDeviceInfo) {
        String deviceName = baseDeviceInfo.getDeviceName();
        if (deviceName.contains(classVersion.name())) {
            switch (classVersion) {
                case UR0250:
                    return new UR0250(baseDeviceInfo);
                case TS100:
                    if (!deviceName.contains(UhfClassVersion.TS100A.name())) {
                        return new TS100(baseDeviceInfo);
                    }
                    break;
                case TS100A:
                    return new TS100A(baseDeviceInfo);
                case TS800:
                    return new TS800(baseDeviceInfo);
                case PWD100:
                    return new PWD100(baseDeviceInfo);
                default:
                    GLog.w(TAG, "getTcpBaseDevice: Not supported Class Version: " + classVersion);
                    break;
            }
        }

        return null;
    }

    private BaseDevice getUsbBaseDevice(Context context, UsbDevice usbDevice) {
        // A device qualifies only when its product name is non-null, the text before the first "-"
        // contains the class version, and both IDs match. For example, "TS800-x" gives "TS800".
        // As on the network path, TS100 takes no TS100A. UR0250, PWD100 and other versions
        // without a USB case here give null.
        if (usbDevice.getProductName() != null
                && usbDevice.getProductName().split("-")[0].contains(classVersion.name())
                && usbDevice.getVendorId() == 5735
                && usbDevice.getProductId() == 5) {
            switch (classVersion) {
                case TS100:
                    if (!usbDevice.getProductName().contains(UhfClassVersion.TS100A.name())) {
                        return new TS100(context, usbDevice);
                    }
                    break;
                case TS100A:
                    return new TS100A(context, usbDevice);
                case TS800:
                    return new TS800(context, usbDevice);
                case MU400H:
                    return new MU400H(context, usbDevice);
                case NR800:
                    return new NR800(context, usbDevice);
                default:
                    GLog.w(TAG, "getUsbBaseDevice: Not supported Class Version: " + classVersion);
                    break;
            }
        }

        return null;
    }
}
