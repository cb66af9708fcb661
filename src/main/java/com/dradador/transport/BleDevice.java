/*
 * Holds what is known about one BLE peer: its name, alias and id, the UUIDs of a service and of
 * its write, notify, read, indicate and descriptor attributes, and its connection state. A new
 * instance starts DISCONNECTED and has no UUIDs until setUuids fills them in. It can be passed
 * through an Android Parcel, and writeToParcel and the Parcel constructor must keep the same field
 * order, because fields are read back by position and not by name.
 */
package com.dradador.transport;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradador.ConnectionState;

import java.util.UUID;

public class BleDevice implements DeviceInfo, Parcelable {
    private String deviceName;
    private String alias;
    private String deviceId;

    private UUID writeUuid;
    private UUID notifyUuid;
    private UUID readUuid;
    private UUID indicateUuid;
    private UUID descriptorUuid;
    private UUID serviceUuid;

    private ConnectionState connectionState;

    public BleDevice(String deviceName, String deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * Each argument replaces its field, null included. The service UUID comes first here, although
     * it is declared last among the UUID fields.
     */
    public void setUuids(UUID serviceUuid, UUID writeUuid, UUID notifyUuid, UUID readUuid, UUID indicateUuid, UUID descriptorUuid) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
        this.readUuid = readUuid;
        this.indicateUuid = indicateUuid;
        this.descriptorUuid = descriptorUuid;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public UUID getNotifyUuid() {
        return notifyUuid;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public UUID getDescriptorUuid() {
        return descriptorUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeString(this.alias);
        dest.writeString(this.deviceId);
        // The state is written as its enum ordinal, with -1 for null. The reader maps the number
        // back by position, so both sides need the same ConnectionState constant order.
        dest.writeInt(this.connectionState == null ? -1 : this.connectionState.ordinal());
        // UUIDs are written as Serializable objects in the order service, write, notify, read,
        // indicate, descriptor, which is the order the Parcel constructor casts them back in. A
        // null UUID is written and read back as null.
        dest.writeSerializable(this.serviceUuid);
        dest.writeSerializable(this.writeUuid);
        dest.writeSerializable(this.notifyUuid);
        dest.writeSerializable(this.readUuid);
        dest.writeSerializable(this.indicateUuid);
        dest.writeSerializable(this.descriptorUuid);
    }

    public UUID getReadUuid() {
        return readUuid;
    }

    protected BleDevice(Parcel in) {
        this.deviceName = in.readString();
        this.alias = in.readString();
        this.deviceId = in.readString();
        int tmpConnectionState = in.readInt();
        // Reverses the ordinal encoding: -1 gives null, 0 gives the first ConnectionState
        // constant, 1 the second, and so on.
        this.connectionState = tmpConnectionState == -1 ? null : ConnectionState.values()[tmpConnectionState];
        this.serviceUuid = (UUID) in.readSerializable();
        this.writeUuid = (UUID) in.readSerializable();
        this.notifyUuid = (UUID) in.readSerializable();
        this.readUuid = (UUID) in.readSerializable();
        this.indicateUuid = (UUID) in.readSerializable();
        this.descriptorUuid = (UUID) in.readSerializable();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, and each one
     * is built through the protected Parcel constructor.
     */
    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    public UUID getIndicateUuid() {
        return indicateUuid;
    }
}
