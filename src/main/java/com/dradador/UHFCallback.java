package com.dradador;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BarcodeFormat;
import com.dradador.parameters.BuzzerOperationMode;
import com.dradador.parameters.DecodedTagData;
import com.dradador.parameters.DeviceInformation;
import com.dradador.parameters.IONumber;
import com.dradador.parameters.IOState;
import com.dradador.parameters.InventoryOption;
import com.dradador.parameters.KeyboardSimulation;
import com.dradador.parameters.LinkFrequency;
import com.dradador.parameters.MemoryBank;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.PostDataDelimiter;
import com.dradador.parameters.RfSensitivityLevel;
import com.dradador.parameters.RxDecodeType;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.Session;
import com.dradador.parameters.State;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.TagInformationFormat;
import com.dradador.parameters.TagMemory;
import com.dradador.parameters.Target;
import com.dradador.parameters.TriggerType;
import com.dradador.parameters.b2e.BaseTagData;
import com.dradador.parameters.event.BaseTagEvent;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

/**
 * @brief : For calling back the device's response
 */
public abstract class UHFCallback {

    /**
     * Every callback here has an empty body, so a subclass overrides only the responses it needs.
     * Only didGeneralSuccess and didGeneralError must be implemented. This overload and the next
     * differ only in which BuzzerOperationMode type they take, so a caller passing a bare null
     * must cast it to choose one.
     */
    public void didGetBuzzerOperationMode(BuzzerOperationMode mode) {
    }

    /**
     * This overload takes the BuzzerOperationMode from the parameters.old package. Overriding only
     * one of the two overloads leaves the other as a silent no-op.
     */
    public void didGetBuzzerOperationMode(com.dradador.parameters.old.BuzzerOperationMode mode) {
    }

    public void didGetVibratorState(State state) {
    }

    /**
     * This method will receive confirmation of the input selected.
     *
     * @param enabledInterface To which interface module user wish to connect to.
     */
    public void didGetOutputInterface(OutputInterface enabledInterface) {
    }

    /**
     * This method will receive confirmation of the keyboard simulation.
     *
     * @param simulation     Keyboard simulation setting.
     * @param enabledOutputs Confirmation of the enabled interfaces.
     */
    public void didGetOutputInterfaces(KeyboardSimulation simulation, Set<OutputInterface> enabledOutputs) {
    }

    /**
     * This method will receive command trigger state.
     *
     * @param state Confirmation the state of command trigger is enabled/disabled correspondingly.
     */
    public void didGetCommandTriggerState(State state) {
    }

    /**
     * This method will receive trigger type .
     *
     * @param triggerTypes Confirmation of the enabled trigger type interfaces.
     */
    public void didGetTriggerType(Set<TriggerType> triggerTypes) {
    }

    /**
     * This method will receive the response to @setPrefix
     *
     * @param prefix The prefix bytes.
     */
    public void didGetPrefix(byte[] prefix) {
    }

    /**
     * This method will receive the response to @setSuffix
     *
     * @param suffix The suffix bytes.
     */
    public void didGetSuffix(byte[] suffix) {
    }

    /**
     * The delimiter arrives as a boxed Byte, unlike the byte-typed callbacks in this class.
     * Unboxing it into a byte throws NullPointerException if null was passed, so an override
     * should check for null before unboxing.
     */
    public void didGetTidDelimiter(Byte delimiter) {
    }

    /**
     * This method will receive response of the post data delimiter set by user.
     *
     * @param delimiters Confirmation of the post data delimiters.
     */
    public void didGetPostDataDelimiter(Set<PostDataDelimiter> delimiters) {
    }

    /**
     * This method will receive response of the remote host set by user.
     *
     * @param index Which remote host.
     * @param host  Confirmation of the set own host.
     */
    public void didGetRemoteHost(int index, InetSocketAddress host) {
    }

    /**
     * Discovery and removal both deliver a TagInformationFormat. The Ex variants below deliver
     * BaseTagData and DecodedTagData instead, and each one is a separate override.
     */
    public void didDiscoverTagInfo(TagInformationFormat info) {
    }

    public void didTagRemoved(TagInformationFormat info) {
    }

    /**
     * This takes a BaseTagData from the b2e package, not the bank, offset and data of didReadTag.
     * Overriding didReadTag does not receive these calls, and overriding this one does not receive
     * those.
     */
    public void didReadTagEx(BaseTagData tagData) {
    }

    /**
     * This is separate from didDiscoverTagInfo, so a subclass that wants both forms of discovered
     * tag must override both methods.
     */
    public void didDiscoverTagInfoEx(DecodedTagData tagData) {
    }

    /**
     * Notify that the command @readTag had been executed.
     *
     * @param targetBank Which memory bank was read.
     * @param offset     The data offset within the bank.
     * @param data       The data read from the tag.
     */
    public void didReadTag(MemoryBank targetBank, int offset, byte[] data) {
    }

    /**
     * Notify that the command @writeTag had been executed.
     *
     * @param targetBank   Which target memory bank to write on the selected tag.
     * @param offsetInWord The word-oriented data offset that is based on start of the selected bank.
     */
    public void didWriteTag(MemoryBank targetBank, int offsetInWord) {
    }

    /**
     * Notify that the command @getTagMemorySelection had been executed
     *
     * @param setTagMemory Read from the device.
     */
    public void didGetTagMemorySelection(Set<TagMemory> setTagMemory) {
    }

    /**
     * Notify that a command was executed successfully.
     */
    public abstract void didGeneralSuccess(String tag);

    /**
     * Notify that a command was executed unsuccessfully or device respond back with an error.
     *
     * @param errorPackName Device respond back with an error.
     * @param errorString   Unexpected error or device respond with an error.
     */
    public abstract void didGeneralError(String errorPackName, String errorString);

    /**
     * Notify that the command @getRfPower had been executed
     *
     * @param power RF power.
     */
    public void didGetRfPower(byte power) {
    }

    /**
     * Notify that the command @getRfSensitivity had been executed
     *
     * @param level RF sensitivity level.
     */
    public void didGetRfSensitivity(RfSensitivityLevel level) {
    }

    /**
     * Notify that the command @getQValue/@resetQValue had been executed
     *
     * @param qValue Q value.
     */
    public void didGetQValue(byte qValue) {
    }

    /**
     * Notify that the command @getSessionAndTarget had been executed
     *
     * @param session Session.
     * @param target  Target.
     */
    public void didGetSessionAndTarget(Session session, Target target) {
    }

    /**
     * Notify that the command @getLinkFrequency had been executed
     *
     * @param linkFrequency Link frequency.
     */
    public void didGetLinkFrequency(LinkFrequency linkFrequency) {
    }

    /**
     * Notify that the command @getRxDecoding had been executed.
     *
     * @param rxDecode Rx decode.
     */
    public void didGetRxDecode(RxDecodeType rxDecode) {
    }

    /**
     * Notify that the command @getInventoryRoundInterval had been executed
     *
     * @param intervalValue Inventory round interval.
     */
    public void didGetInventoryRoundInterval(int intervalValue) {
    }

    /**
     * Notify that the command @getTagEventInterval had been executed
     *
     * @param intervalValue Tag event interval value.
     */
    public void didGetTagEventInterval(int intervalValue) {
    }

    /**
     * This delivers a BaseTagEvent from the event package. The interval and threshold callbacks
     * around it deliver plain ints.
     */
    public void didGetEventType(BaseTagEvent baseEventIn) {
    }

    /**
     * Notify that the command @getTagPresentedRepeatInterval had been executed
     *
     * @param intervalValue Tag presented repeat interval value.
     */
    public void didGetTagPresentedRepeatInterval(int intervalValue) {
    }

    /**
     * Notify that the command @getTagRemovedThreshold had been executed
     *
     * @param thresholdValue Tag removed threshold value.
     */
    public void didGetTagRemovedThreshold(int thresholdValue) {
    }

    /**
     * Notify that the IO number's state is {@link com.dradador.parameters.IOState},
     * and the state will be auto-updated by the device.
     *
     * @param ioNumber The i/o pin.
     * @param ioState  The i/o state.
     */
    public void didIOStatsChangedEventHandler(IONumber ioNumber, IOState ioState) {
    }

    /**
     * Notify that the command @getFrequencyList had been executed
     *
     * @param setFrequency Frequency list.
     */
    public void didGetFrequencyList(Set<Double> setFrequency) {
    }

    /**
     * Notify that the inventory option was received from the device.
     *
     * @param inventoryOption Inventory option.
     */
    public void didGetInventoryOption(InventoryOption inventoryOption) {
    }

    /**
     * Notify that the command @getTagDataEncodeType had been executed
     *
     * @param setTagDataEncodeType Set of TagDataEncodeType.
     */
    public void didGetFilter(Set<TagDataEncodeType> setTagDataEncodeType) {
    }

    /**
     * The barcode read format is delivered here. The body is empty, so a subclass that does not
     * handle barcodes can leave it alone.
     */
    public void didGetBarcodeReadFormat(BarcodeFormat barcodeFormat) {
    }

    /**
     * The DeviceInformation object is handed over as received. The default implementation ignores
     * it.
     */
    public void didGetDeviceInformation(DeviceInformation deviceInfo) {
    }

    /**
     * Notify that the command @getScanMode had been executed
     *
     * @param scanMode Scan mode.
     */
    public void didGetScanMode(ScanMode scanMode) {
    }

    /**
     * Notify that the command @getVersion had been executed
     *
     * @param versionIn Firmware version.
     */
    public void didGetFirmwareVersion(String versionIn) {
    }

    /**
     * This is separate from didGetFirmwareVersion, so overriding one does not receive the version
     * string passed to the other.
     */
    public void didGetBleFirmwareVersion(String firmwareVersion) {
    }

    /**
     * Notify that the command @getWiFiMacAddress had been executed
     *
     * @param macAddress Wi-Fi MAC address.
     */
    public void didGetWiFiMacAddress(String macAddress) {
    }

    /**
     * Notify that the command @getBleDeviceName had been executed
     *
     * @param deviceName BLE device name.
     */
    public void didGetBleDeviceName(String deviceName) {
    }

    /**
     * Notify that the command @getIOState had been executed
     *
     * @param ioStates Map the IONumber to IOState.
     */
    public void didGetIOState(Map<IONumber, IOState> ioStates) {
    }

    /**
     * Notify that the inventory active mode was received from the device.
     *
     * @param activeMode Inventory active mode.
     */
    public void didGetInventoryActiveMode(ActiveMode activeMode) {
    }
}
