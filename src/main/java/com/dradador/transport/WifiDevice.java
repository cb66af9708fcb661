/*
 * Holds what is known about one Wi-Fi peer: its name, address, id, model and alias, plus a
 * connection state that starts DISCONNECTED. Equality and hash code depend only on the address, so
 * two instances with the same address match in collections whatever their other fields hold. It is
 * Parcelable, and writeToParcel and the Parcel constructor share one field order.
 */
package com.dradador.transport;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradador.ConnectionState;

public class WifiDevice implements DeviceInfo, Parcelable {
    private String deviceName;
    private String deviceAddress;
    /**
     * TcpTransport parses this string as the TCP port number, so it must hold a decimal integer.
     */
    private String model;
    private String alias;

    /**
     * TcpTransport resolves this id as the host name or IP address to connect to.
     */
    private String deviceId;

    private ConnectionState connectionState;

    public WifiDevice(String deviceName, String deviceAddress, String deviceId, String model) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.deviceId = deviceId;
        this.model = model;
        this.connectionState = ConnectionState.DISCONNECTED;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getModel() {
        return model;
    }

    @Override
    public boolean equals(Object o) {
        // deviceAddress must not be null, since both equals and hashCode call methods on it.
        return o instanceof WifiDevice && deviceAddress.equals(((WifiDevice) o).deviceAddress);
    }

    @Override
    public int hashCode() {
        return deviceAddress.hashCode();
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
        dest.writeString(this.deviceAddress);
        dest.writeString(this.deviceId);
        dest.writeString(this.model);
        // The state is written as its ordinal, with -1 standing for null, after the five strings
        // in the order the Parcel constructor reads them.
        dest.writeInt(this.connectionState == null ? -1 : this.connectionState.ordinal());
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    protected WifiDevice(Parcel in) {
        this.deviceName = in.readString();
        this.alias = in.readString();
        this.deviceAddress = in.readString();
        this.deviceId = in.readString();
        this.model = in.readString();
        int tmpConnectionState = in.readInt();
        // -1 maps back to null, and any other number picks the ConnectionState constant at that
        // position.
        this.connectionState = tmpConnectionState == -1 ? null : ConnectionState.values()[tmpConnectionState];
    }

    public static final Creator<WifiDevice> CREATOR = new Creator<WifiDevice>() {
        @Override
        public WifiDevice createFromParcel(Parcel source) {
            return new WifiDevice(source);
        }

        @Override
        public WifiDevice[] newArray(int size) {
            return new WifiDevice[size];
        }
    };
}
