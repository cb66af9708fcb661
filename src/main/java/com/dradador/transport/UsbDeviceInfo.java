/*
 * Exposes an Android UsbDevice through DeviceInfo, using the system device name as the id and the
 * product name as the name.
 */
package com.dradador.transport;

import android.hardware.usb.UsbDevice;

public class UsbDeviceInfo implements DeviceInfo {
	private UsbDevice usbDevice;

	public UsbDeviceInfo(UsbDevice usbDevice) {
		this.usbDevice = usbDevice;
	}

	@Override
	public String getDeviceId() {
		return usbDevice.getDeviceName();
	}

	@Override
	public String getDeviceName() {
		return usbDevice.getProductName();
	}
}
