/*
 * Holds the identity of a TCP device (name, MAC, IP, port, firmware version) and the current
 * connection state of the TcpTransceiver that uses it, and can be passed through an Android
 * Parcel. The IP serves as the device id and the port is kept as a string, which TcpTransceiver
 * parses only when it connects. Equality compares only MAC addresses. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.util.io.device.transceiver.tcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradador.CommunicationType;
import com.dradador.ConnectionState;
import com.util.io.device.transceiver.BaseTransceiverInfo;

public class TcpTransceiverInfo implements BaseTransceiverInfo, Parcelable {
    private ConnectionState connectionState;
    private String deviceIp, port;//Device ID, can replace by IP.
    private String deviceName;
    /**
     * The public constructor never sets romVersion, so it stays null until setDeviceRomVersion or
     * a Parcel provides it.
     */
    private String romVersion;//Device firmware version.
    private String macAddress;

    public TcpTransceiverInfo(String deviceName, String macAddress, String deviceIp, String devicePort) {
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.deviceIp = deviceIp;
        this.port = devicePort;
        // A newly built info always starts as DISCONNECTED.
        connectionState = ConnectionState.DISCONNECTED;
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public String getDeviceId() {
        return this.deviceIp;
    }

    public String getDeviceRomVersion() {
        return romVersion;
    }

    public String getDeviceMacAddress() {
        return this.macAddress;
    }

    public String getDeviceIp() {
        return this.deviceIp;
    }

    public String getDevicePort() {
        return this.port;
    }


    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }

    public void setDeviceMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDevicePort(String devicePort) {
        this.port = devicePort;
    }

    /**
     * TcpTransceiver keeps its state only here, so two transceivers built on one info object would
     * share a single connection state.
     */
    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the MAC is compared, so two infos with different IPs or ports but the same MAC are
        // equal; a null macAddress on this object throws NullPointerException.
        return ((obj instanceof TcpTransceiverInfo) && this.macAddress.equals(((TcpTransceiverInfo) obj).macAddress));
    }

    @Override
    public CommunicationType getCommunicationType() {
        return CommunicationType.TCP;
    }


    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (name, rom version, MAC, IP, port, state) must match the read order in
        // the Parcel constructor, or the values land in the wrong fields.
        dest.writeString(this.deviceName);
        dest.writeString(this.romVersion);
        dest.writeString(this.macAddress);
        dest.writeString(this.deviceIp);
        dest.writeString(this.port);
        // A null state is written as -1; otherwise the enum ordinal is written, for example
        // CONNECTED's position in ConnectionState, so both ends must use the same enum order.
        dest.writeInt(this.connectionState == null ? -1 : this.connectionState.ordinal());
    }

    protected TcpTransceiverInfo(Parcel in) {
        this.deviceName = in.readString();
        this.romVersion = in.readString();
        this.macAddress = in.readString();
        this.deviceIp = in.readString();
        this.port = in.readString();
        int tmpConnectionState = in.readInt();
        // -1 is turned back into null; any other value indexes values(), so an ordinal outside the
        // enum throws ArrayIndexOutOfBoundsException.
        this.connectionState = tmpConnectionState == -1 ? null : ConnectionState.values()[tmpConnectionState];
    }

    /**
     * Parcelable needs this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<TcpTransceiverInfo> CREATOR = new Creator<TcpTransceiverInfo>() {
        @Override
        public TcpTransceiverInfo createFromParcel(Parcel source) {
            return new TcpTransceiverInfo(source);
        }

        @Override
        public TcpTransceiverInfo[] newArray(int size) {
            return new TcpTransceiverInfo[size];
        }
    };
}
