/*
 * Exposes a UsbDevice as USB transceiver info, using the system device name as the id and the
 * product name as the name, read from the device on each call and matching what UsbTransceiver
 * reports.
 */
package com.util.io.device.transceiver.usb;

import android.hardware.usb.UsbDevice;

import com.dradador.CommunicationType;
import com.util.io.device.transceiver.BaseTransceiverInfo;

public class UsbTransceiverInfo implements BaseTransceiverInfo {
    private UsbDevice device;

    public UsbTransceiverInfo(UsbDevice device) {
        this.device = device;
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.USB;
    }

    @Override
    public String getDeviceId() {
        return device.getDeviceName();
    }

    @Override
    public String getDeviceName() {
        return device.getProductName();
    }
}
