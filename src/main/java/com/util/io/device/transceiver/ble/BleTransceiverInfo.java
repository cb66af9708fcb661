/*
 * Holds what is known about one BLE peripheral: its name, the address used as device id, an
 * optional ROM version string, the current connection state and the gatt service, characteristic
 * and descriptor UUIDs. BleTransceiver reads the UUIDs to choose where to write and which
 * notifications to enable, and it stores the connection state here. As a Parcelable the object can
 * pass between Android components; writeToParcel and the Parcel constructor must handle the fields
 * in the same order.
 */
package com.util.io.device.transceiver.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
import com.util.io.device.transceiver.BaseTransceiverInfo;

import java.util.UUID;

public class BleTransceiverInfo implements BaseTransceiverInfo, Parcelable {

    // Fields
    private String deviceName;
    private String deviceRomVersion;
    /**
     * Bluetooth address of the device; BleTransceiver resolves devices by it and compares
     * instances by it.
     */
    private String deviceId;
    /**
     * Starts as DISCONNECTED; it is null only after unparcelling a null state.
     */
    private ConnectionState connectionState;
    private UUID serviceUuid;
    private UUID characteristicModuleWrite;
    /**
     * May be null, in which case BleTransceiver treats the connection as complete once the main
     * notification is enabled.
     */
    private UUID characteristicModuleNotify;
    private UUID characteristicMainWrite;
    private UUID characteristicMainNotify;
    /**
     * Descriptor UUID that BleTransceiver writes under each notify characteristic to turn
     * notifications on.
     */
    private UUID descriptorNotify;

    // Public methods

    /**
     * Constructor
     * @param deviceName
     * @param deviceId
     */
    public BleTransceiverInfo(String deviceName, String deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        // New info always starts DISCONNECTED.
        this.connectionState = ConnectionState.DISCONNECTED;
    }

    public UUID getCharacteristicMainNotify() {
        return characteristicMainNotify;
    }

    public UUID getCharacteristicMainWrite() {
        return characteristicMainWrite;
    }

    public UUID getCharacteristicModuleNotify() {
        return characteristicModuleNotify;
    }

    public UUID getCharacteristicModuleWrite() {
        return characteristicModuleWrite;
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.BLE;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public UUID getDescriptorNotify() {
        return descriptorNotify;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceRomVersion() {
        return deviceRomVersion;
    }

    public UUID getService() {
        return serviceUuid;
    }

    /**
     * Sets all gatt UUIDs in one call; BleTransceiver's device constructor fills info this way.
     */
    public void setBleGattUuid(UUID serviceUuid,
                                UUID characteristicModuleWrite,
                                UUID characteristicModuleNotify,
                                UUID characteristicMainWrite,
                                UUID characteristicMainNotify,
                                UUID descriptorNotify) {
        this.serviceUuid = serviceUuid;
        this.characteristicModuleWrite = characteristicModuleWrite;
        this.characteristicModuleNotify = characteristicModuleNotify;
        this.characteristicMainWrite = characteristicMainWrite;
        this.characteristicMainNotify = characteristicMainNotify;
        this.descriptorNotify = descriptorNotify;
    }

    public void setCharacteristicMainNotify(UUID characteristicMainNotify) {
        this.characteristicMainNotify = characteristicMainNotify;
    }

    public void setCharacteristicMainWrite(UUID characteristicMainWrite) {
        this.characteristicMainWrite = characteristicMainWrite;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public void setDescriptorNotify(UUID descriptorNotify) {
        this.descriptorNotify = descriptorNotify;
    }

    /**
     * Sets deviceId, which BleTransceiver uses as the Bluetooth address.
     */
    public void setDeviceMacAddress(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceRomVersion(String deviceRomVersion) {
        this.deviceRomVersion = deviceRomVersion;
    }

    public void setService(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    // Parcelable

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceRomVersion);
        dest.writeString(this.deviceId);
        // The enum is stored as its ordinal, or -1 for null, so reading it back depends on
        // ConnectionState keeping the same order of values.
        dest.writeInt(this.connectionState == null ? -1 : this.connectionState.ordinal());
        // Each UUID is written as a Serializable, in the same order the Parcel constructor reads
        // them.
        dest.writeSerializable(this.serviceUuid);
        dest.writeSerializable(this.characteristicModuleWrite);
        dest.writeSerializable(this.characteristicModuleNotify);
        dest.writeSerializable(this.characteristicMainWrite);
        dest.writeSerializable(this.characteristicMainNotify);
        dest.writeSerializable(this.descriptorNotify);
    }

    /**
     * Required by Parcelable; it builds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<BleTransceiverInfo> CREATOR = new Parcelable.Creator<BleTransceiverInfo>() {
        @Override
        public BleTransceiverInfo createFromParcel(Parcel source) { return new BleTransceiverInfo(source); }
        @Override
        public BleTransceiverInfo[] newArray(int size) {
            return new BleTransceiverInfo[size];
        }
    };

    /**
     * Reads the fields in exactly writeToParcel's order; any mismatch would shift every later
     * value.
     */
    protected BleTransceiverInfo(Parcel in) {
        this.deviceName = in.readString();
        this.deviceRomVersion = in.readString();
        this.deviceId = in.readString();
        int tmpConnectionState = in.readInt();
        // -1 maps back to null, and any other value indexes ConnectionState.values().
        this.connectionState = tmpConnectionState == -1 ? null : ConnectionState.values()[tmpConnectionState];
        this.serviceUuid = (UUID) in.readSerializable();
        this.characteristicModuleWrite = (UUID) in.readSerializable();
        this.characteristicModuleNotify = (UUID) in.readSerializable();
        this.characteristicMainWrite = (UUID) in.readSerializable();
        this.characteristicMainNotify = (UUID) in.readSerializable();
        this.descriptorNotify = (UUID) in.readSerializable();
    }

}
