/*
 * Holds what is known about one discovered device: the protocol version and type, class code and
 * version, remote connection counts, ROM version, and descriptors for the BLE, TCP and USB
 * transports, one of which is marked current. Instances come from the Builder. Its transport
 * setters choose the communication type and the current descriptor, and setUdpBroadcastInfo fills
 * in the broadcast numbers. Package-private setters later overwrite values as start messages
 * arrive. Parceling carries only the ROM version, four ints, and the BLE and TCP descriptors, in a
 * fixed order shared by writeToParcel and the Parcel constructor.
 */
package com.dradador;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradador.transport.BleDevice;
import com.dradador.transport.DeviceInfo;
import com.dradador.transport.UsbDeviceInfo;
import com.dradador.transport.WifiDevice;
import com.util.tools.GLog;

public class BaseDeviceInfo implements Parcelable {
    private static final String TAG = BaseDeviceInfo.class.getSimpleName();

    public static final Creator<BaseDeviceInfo> CREATOR = new Creator<BaseDeviceInfo>() {
        @Override
        public BaseDeviceInfo createFromParcel(Parcel in) {
            return new BaseDeviceInfo(in);
        }

        @Override
        public BaseDeviceInfo[] newArray(int size) {
            return new BaseDeviceInfo[size];
        }
    };

    /**
     * Set only by setStartMessageInfo or from a parcel; the builder never fills it.
     */
    private String mMainRomVersion;

    private int mDeviceProtocolVersion;

    private int mDeviceProtocolType;

    private int mRemoteMaxConnectionCount;

    private int mRemoteCurrentConnectionCount;

    /**
     * Filled from the UDP broadcast or the start message, whichever was applied last.
     */
    private int mClassVersion;

    private ScannerClass mClassCode;

    private CommunicationType mCommunicationType;

    /**
     * The descriptor of the active transport; getDeviceId and getDeviceName read from it, so a
     * Builder transport setter must have been called.
     */
    private DeviceInfo mCurrentTransceiverInfo;

    private BleDevice mBleTransceiverInfo;

    private WifiDevice mTcpTransceiverInfo;

    private UsbDeviceInfo mUsbTransceiverInfo;

    /**
     * Copies every builder field; mMainRomVersion stays null until setStartMessageInfo runs.
     */
    private BaseDeviceInfo(BaseDeviceInfo.Builder builder) {
        this.mDeviceProtocolVersion = builder.mDeviceProtocolVersion;
        this.mDeviceProtocolType = builder.mDeviceProtocolType;
        this.mRemoteMaxConnectionCount = builder.mRemoteMaxConnectionCount;
        this.mRemoteCurrentConnectionCount = builder.mRemoteCurrentConnectionCount;

        this.mClassCode = builder.mClassCode;
        this.mClassVersion = builder.mClassVersion;
        this.mCommunicationType = builder.mCommunicationType;
        this.mBleTransceiverInfo = builder.mBleTransceiverInfo;
        this.mTcpTransceiverInfo = builder.mTcpTransceiverInfo;
        this.mUsbTransceiverInfo = builder.mUsbTransceiverInfo;
        this.mCurrentTransceiverInfo = builder.mCurrentTransceiverInfo;
    }

    /**
     * Reads must follow the exact order of writeToParcel: string, four ints, then BLE and TCP
     * descriptors. Class code, communication type, and the current and USB descriptors are not
     * carried through a parcel.
     */
    protected BaseDeviceInfo(Parcel in) {
        mMainRomVersion = in.readString();
        mDeviceProtocolVersion = in.readInt();
        mDeviceProtocolType = in.readInt();
        mClassVersion = in.readInt();
        mRemoteMaxConnectionCount = in.readInt();
        mRemoteCurrentConnectionCount = in.readInt();
        mBleTransceiverInfo = in.readParcelable(BleDevice.class.getClassLoader());
        mTcpTransceiverInfo = in.readParcelable(WifiDevice.class.getClassLoader());
    }

    BleDevice getBleTransceiverInfo() {
        return mBleTransceiverInfo;
    }

    ScannerClass getClassCode() {
        return mClassCode;
    }

    int getClassVersion() {
        return mClassVersion;
    }

    CommunicationType getCommunicationType() {
        return mCommunicationType;
    }

    String getDeviceId() {
        return mCurrentTransceiverInfo.getDeviceId();
    }

    String getDeviceName() {
        return mCurrentTransceiverInfo.getDeviceName();
    }

    int getDeviceProtocolType() {
        return mDeviceProtocolType;
    }

    int getDeviceProtocolVersion() {
        return mDeviceProtocolVersion;
    }

    int getRemoteCurrentConnectionCount() {
        return mRemoteCurrentConnectionCount;
    }

    int getRemoteMaxConnectionCount() {
        return mRemoteMaxConnectionCount;
    }

    WifiDevice getTcpTransceiverInfo() {
        return mTcpTransceiverInfo;
    }

    void setCommunicationType(CommunicationType type) {
        this.mCommunicationType = type;
    }

    /**
     * Routes on mCommunicationType rather than on the current descriptor. USB and any other type
     * are only logged, so a USB device name is never changed here.
     */
    void setDeviceName(String deviceName) {
        switch (mCommunicationType) {
            case TCP:
                mTcpTransceiverInfo.setDeviceName(deviceName);
                break;
            case BLE:
                mBleTransceiverInfo.setDeviceName(deviceName);
                break;
            default:
                GLog.v(TAG, "Unsupported Communication Type: " + mCommunicationType);
        }
    }

    /**
     * The ROM version is stored as the alias of the transport descriptor, not in mMainRomVersion;
     * for USB it is only logged.
     */
    void setDeviceRomVersion(String romVersion) {
        switch (mCommunicationType) {
            case TCP:
                mTcpTransceiverInfo.setAlias(romVersion);
                break;
            case BLE:
                mBleTransceiverInfo.setAlias(romVersion);
                break;
            default:
                GLog.v(TAG, "Unsupported Communication Type: " + mCommunicationType);
                break;
        }
    }

    /**
     * Only the current count changes; the maximum keeps its builder value.
     */
    void setRemoteCurrentConnectionCount(int count) {
        this.mRemoteCurrentConnectionCount = count;
    }

    /**
     * Overwrites the version, type and class values that setUdpBroadcastInfo may have set on the
     * Builder.
     */
    void setStartMessageInfo(int protocolVersion, int protocolType, ScannerClass classCode, int classVersion, String romVersion) {
        this.mDeviceProtocolVersion = protocolVersion;
        this.mDeviceProtocolType = protocolType;
        this.mClassCode = classCode;
        this.mClassVersion = classVersion;
        this.mMainRomVersion = romVersion;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor; changing one requires changing
        // the other.
        dest.writeString(mMainRomVersion);
        dest.writeInt(mDeviceProtocolVersion);
        dest.writeInt(mDeviceProtocolType);
        dest.writeInt(mClassVersion);
        dest.writeInt(mRemoteMaxConnectionCount);
        dest.writeInt(mRemoteCurrentConnectionCount);
        dest.writeParcelable(mBleTransceiverInfo, flags);
        dest.writeParcelable(mTcpTransceiverInfo, flags);
    }

    /**
     * 使用builder模式，創建BaseDeviceInfo實例，若有夾帶Device可以調用其中一個選項，
     * 若是僅有BaseDeviceInfo資料，則可以直接調用build方法創建它
     */
    public static class Builder {
        private int mDeviceProtocolVersion;
        private int mDeviceProtocolType;
        private int mRemoteMaxConnectionCount;
        private int mRemoteCurrentConnectionCount;
        private int mClassVersion;
        private ScannerClass mClassCode;
        private CommunicationType mCommunicationType;
        private DeviceInfo mCurrentTransceiverInfo;
        private BleDevice mBleTransceiverInfo;
        private WifiDevice mTcpTransceiverInfo;
        private UsbDeviceInfo mUsbTransceiverInfo;

        public BaseDeviceInfo build() {
            return new BaseDeviceInfo(this);
        }

        /**
         * Each transport setter overwrites the communication type and the current descriptor, so
         * the last one called wins. For example, setBleTransceiverInfo followed by
         * setTcpTransceiverInfo leaves TCP current while the BLE descriptor stays stored.
         */
        public Builder setBleTransceiverInfo(String productName, String deviceAddress) {
            this.mCommunicationType = CommunicationType.BLE;
            this.mBleTransceiverInfo = new BleDevice(productName, deviceAddress);
            this.mCurrentTransceiverInfo = this.mBleTransceiverInfo;
            return this;
        }

        public Builder setTcpTransceiverInfo(String deviceName, String deviceAddress, String host, String port) {
            this.mCommunicationType = CommunicationType.TCP;
            this.mTcpTransceiverInfo = new WifiDevice(deviceName, deviceAddress, host, port);
            this.mCurrentTransceiverInfo = this.mTcpTransceiverInfo;
            return this;
        }

        /**
         * Touches no transport field, so it can be combined with any transport setter in either
         * order.
         */
        Builder setUdpBroadcastInfo(int deviceProtocolVersion, int deviceProtocolType
                , ScannerClass classCode, int classVersion
                , int remoteMaxConnectionCount, int remoteCurrentConnectionCount) {
            this.mDeviceProtocolVersion = deviceProtocolVersion;
            this.mDeviceProtocolType = deviceProtocolType;
            this.mRemoteMaxConnectionCount = remoteMaxConnectionCount;
            this.mClassCode = classCode;
            this.mClassVersion = classVersion;
            this.mRemoteCurrentConnectionCount = remoteCurrentConnectionCount;
            return this;
        }

        /**
         * The current descriptor wraps the platform UsbDevice; USB is not among the types handled
         * by setDeviceName or setDeviceRomVersion.
         */
        public Builder setUsbTransceiverInfo(UsbDevice usbInfo) {
            this.mCommunicationType = CommunicationType.USB;
            this.mUsbTransceiverInfo = new UsbDeviceInfo(usbInfo);
            this.mCurrentTransceiverInfo = this.mUsbTransceiverInfo;
            return this;
        }
    }
}
