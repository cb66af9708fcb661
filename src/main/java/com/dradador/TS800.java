/*
 * Sends configuration and query commands to a TS800 UHF reader and reports every outcome
 * asynchronously through the inherited callback. Each public method builds either one
 * ResponseHandler or a deque of them, puts a success listener on the only or last handler,
 * registers error forwarding under a Command name, and then hands off to send, sendCommand with
 * WRITE_UUID, or sendCommandList. Query replies reach a notify method, which unwraps the parsed
 * setting or map and calls the matching did-get callback when one is set. Write replies reach an
 * onXDone method, which reports onGeneralSuccess under the same name that errors use. The
 * EEPROM-backed settings objects are all built around the shared inherited memory field, and
 * BLE-only commands check the communication type before building anything.
 */
package com.dradador;

import protocol.ErrorCode;
import protocol.BuzzerMode;
import protocol.GpioPin;
import protocol.TriggerSource;
import protocol.command.EepromCommand;
import protocol.command.FirmwareVersionCommand;
import app.reader.command.BuzzerCommand;
import app.reader.command.DeviceDataCommand;
import app.reader.command.GetDeviceDataCommand;
import app.reader.command.DhcpCommand;
import app.reader.command.GetGpioCommand;
import app.reader.command.GetTriggerStateCommand;
import app.reader.command.GetWifiMacCommand;
import app.reader.command.GpioSetCommand;
import app.reader.command.ReadEepromCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.SetTriggerCommand;
import app.reader.command.WifiJoinCommand;
import app.reader.command.WifiQuitCommand;
import app.reader.command.WifiStaticIpCommand;
import app.reader.command.WriteEepromCommand;
import app.device.param.ActiveModeSetting;
import app.device.param.LegacyBuzzerSetting;
import app.device.param.OutputInterfaceParam;
import app.device.param.RepeatCountParam;
import app.device.param.ScanModeParameter;
import app.device.param.TagEventSetting;
import app.device.param.TriggerTypeSetting;
import reader.message.transport.RemoteHostConfig;
import app.transport.ResponseHandler;

import com.dradador.transport.BleConnection;
import com.dradador.transport.Transport;
import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BuzzerAction;
import com.dradador.parameters.IONumber;
import com.dradador.parameters.IOState;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.State;
import com.dradador.parameters.TriggerType;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.old.BuzzerOperationMode;
import com.util.exceptions.ErrorParameterException;
import com.util.tools.GLog;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The class represents the firmware interfaces for TS800 device.
 * This class allows users to issues commands to TS800 devices.
 * <p>
 * The commands return their results asynchronously through {@link UHFCallback}.
 * <p>
 * This class extends UHFDevice.<br/>
 * Additional functionality for TS800 device is provided by this class.
 */
public class TS800 extends UHFDevice {
    /**
     * Log tag for the GLog warnings written when a BLE-only command is refused or a BLE name is
     * rejected.
     */
    private static final String TAG = TS800.class.getSimpleName();
    /**
     * Choice set handed to OutputInterfaceParam in both getOutputInterface and setOutputInterface,
     * so reading and writing are built against the same two interfaces.
     */
    private static final EnumSet<OutputInterface> OUTPUT_INTERFACES = EnumSet.of(OutputInterface.DEFAULT,
            OutputInterface.TCP_SERVER);
    /**
     * Mode set handed to SetActiveModeCommand together with the requested mode in
     * setInventoryActiveMode.
     */
    private static final EnumSet<ActiveMode> ACTIVE_MODES = EnumSet.of(ActiveMode.READ, ActiveMode.COMMAND);
    /**
     * Single-entry event type set shared by getEventType and setEventType when they build their
     * TagEventSetting.
     */
    private static final EnumSet<BaseTagEvent.EventType> TAG_EVENT_TYPES =
            EnumSet.of(BaseTagEvent.EventType.TAG_PRESENTED_EVENT);

    @Deprecated
    public TS800(Context context, BaseDeviceInfo baseDeviceInfo) {
        super(context, baseDeviceInfo);
    }

    public TS800(BaseDeviceInfo baseDeviceInfo) {
        super(baseDeviceInfo);
    }

    /**
     * Package-private, so only code in com.dradador can build a TS800 directly around an existing
     * Transport.
     */
    TS800(Transport transport) {
        super(transport);
    }

    public TS800(Context context, UsbDevice usbDevice) {
        super(context, usbDevice);
    }

    /**
     * Control the buzzer with the given action.
     *
     * @see #controlBuzzer(BuzzerAction)
     */
    public void controlBuzzer(BuzzerAction action) {
        // Success is reported under CONTROL_BUZZER by onControlBuzzerDone.
        ResponseHandler<Void> command = new BuzzerCommand((byte) 00, BuzzerMode.BUZZER, action);
        // Both the success listener and the error forwarding are attached before send, so the
        // handler is fully wired by the time the command goes out.
        command.addSuccessListener(this::onControlBuzzerDone);
        // Errors are keyed by the same Command name that onControlBuzzerDone reports on success,
        // so a caller can match either outcome to this request by name.
        forwardErrors(Command.CONTROL_BUZZER.name(), command);
        send(command);
    }

    /**
     * Get device name on a BLE device<br/><br/>
     * Check {@link UHFCallback#didGetBleDeviceName(String)} for callback.
     * <p>
     * This command is only supported through BLE interface
     *
     * @see #getBleDeviceName()
     */
    public void getBleDeviceName() {
        // On any non-BLE connection the method only logs a warning and returns, so no callback
        // fires at all and a caller waiting for didGetBleDeviceName gets nothing.
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType() + " interface!" +
                    "This command is only supported through BLE interface");
            return;
        }
        // Same '2' selector as setBleDeviceName but with no value; the reply goes to
        // notifyBleDeviceName, which reports didGetBleDeviceName.
        ResponseHandler<String> command = new EepromCommand(Character.valueOf('2'));
        command.addSuccessListener(this::notifyBleDeviceName);
        forwardErrors(Command.GET_BLE_DEVICE_NAME.name(), command);
        // The BLE-only commands go through sendCommand with WRITE_UUID as a string, while every
        // other command in this class uses send or sendCommandList.
        sendCommand(command, WRITE_UUID.toString());
    }

    /**
     * Get firmware version on a BLE device<br/><br/>
     * Check {@link UHFCallback#didGetBleFirmwareVersion(String)} for callback.<p>
     * This command is only supported through BLE interface
     *
     * @see #getBleRomVersion()
     */
    public void getBleRomVersion() {
        // Same BLE-only guard as getBleDeviceName: a non-BLE connection gets only a log line and
        // no callback.
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType() + " interface!" +
                    " It is only supported through BLE interface");
            return;
        }
        // Unlike the other queries, this one is built from protocol.command rather than
        // app.reader.command, and it carries no device byte.
        ResponseHandler<String> command = new FirmwareVersionCommand();
        command.addSuccessListener(this::notifyBleFirmwareVersion);
        forwardErrors(Command.GET_BLE_FIRMWARE_VERSION.name(), command);
        sendCommand(command, WRITE_UUID.toString());
    }

    /**
     * Get buzzer operation mode.<br/><br/>
     * Check {@link UHFCallback#didGetBuzzerOperationMode(BuzzerOperationMode)} for callback.
     *
     * @see #getBuzzerOperationMode(boolean)
     */
    public void getBuzzerOperationMode(boolean isFromEEPROM) {
        // isFromEEPROM is passed straight to the read command, and the reply is parsed into a
        // LegacyBuzzerSetting built on the shared memory, which notifyBuzzerOperationMode then
        // unwraps.
        ResponseHandler<LegacyBuzzerSetting> command = new ReadEepromCommand<>((byte) 0x00, isFromEEPROM,
                new LegacyBuzzerSetting(memory));
        command.addSuccessListener(this::notifyBuzzerOperationMode);
        forwardErrors(Command.GET_BUZZER_OPERATION_MODE.name(), command);
        send(command);
    }

    /**
     * Get command trigger state.<p/>
     * Check {@link UHFCallback#didGetCommandTriggerState(State)} for callback.
     *
     * @see #getCommandTriggerState()
     */
    public void getCommandTriggerState() {
        // The reply maps each TriggerSource to a State, but notifyCommandTriggerState passes on
        // only the TRIGGER_A entry, matching the single source that setCommandTriggerState writes.
        ResponseHandler<Map<TriggerSource, State>> command = new GetTriggerStateCommand((byte) 0x00);
        command.addSuccessListener(this::notifyCommandTriggerState);
        forwardErrors(Command.GET_COMMAND_TRIGGER.name(), command);
        send(command);
    }

    /**
     * Get event type.<br/><br/>
     * Check {@link UHFCallback#didGetEventType(BaseTagEvent)} for callback.
     *
     * @see #getEventType(boolean)
     */
    public void getEventType(boolean isFromEEPROM) {
        // Built with the same TAG_EVENT_TYPES set and true flag that setEventType uses, so a read
        // and a write interpret the stored value the same way.
        ResponseHandler<TagEventSetting> command = new ReadEepromCommand<>((byte) 0x00, isFromEEPROM,
                new TagEventSetting(memory, TAG_EVENT_TYPES, true));
        command.addSuccessListener(this::notifyEventType);
        forwardErrors(Command.GET_EVENT_TYPE.name(), command);
        send(command);
    }

    /**
     * Get IO state. <br/><br/>
     * Check {@link UHFCallback#didGetIOState(Map)} for callback.
     *
     * @see #getIOState()
     */
    public void getIOState() {
        // The reply is keyed by GpioPin; notifyIOState later translates four of those pins into
        // IONumber keys.
        ResponseHandler<Map<GpioPin, GetGpioCommand.PinState>> command = new GetGpioCommand((byte) 0x00);
        command.addSuccessListener(this::notifyIOState);
        forwardErrors(Command.GET_IO_STATE.name(), command);
        send(command);
    }

    /**
     * Get active mode for inventory. <p>
     * Check {@link UHFCallback#didGetInventoryActiveMode(ActiveMode)} for callback.
     *
     * @see #getInventoryActiveMode(boolean)
     */
    public void getInventoryActiveMode(boolean isFromEEPROM) {
        // The active mode read back here comes from the EEPROM setting, while
        // setInventoryActiveMode also sends a separate SetActiveModeCommand.
        ResponseHandler<ActiveModeSetting> command = new ReadEepromCommand<>((byte) 0x00, isFromEEPROM,
                new ActiveModeSetting(memory));
        command.addSuccessListener(this::notifyInventoryActiveMode);
        forwardErrors(Command.GET_INVENTORY_ACTIVE_MODE.name(), command);
        send(command);
    }

    /**
     * Get output interface.<br/><br/>
     * Check {@link UHFCallback#didGetOutputInterface(OutputInterface)} for callback.
     *
     * @see #getOutputInterface(boolean)
     */
    public void getOutputInterface(boolean isFromEEPROM) {
        // Reads the same parameter that setOutputInterface writes, constrained by
        // OUTPUT_INTERFACES.
        ResponseHandler<OutputInterfaceParam> command = new ReadEepromCommand<>((byte) 0x00, isFromEEPROM,
                new OutputInterfaceParam(memory, OUTPUT_INTERFACES));
        command.addSuccessListener(this::notifyOutputInterface);
        forwardErrors(Command.GET_OUTPUT_INTERFACE.name(), command);
        send(command);
    }


    /**
     * Get remote host.<br/><br/>
     * Check {@link UHFCallback#didGetRemoteHost(int, InetSocketAddress)} for callback.
     *
     * @see #getRemoteHost()
     */
    public void getRemoteHost() {
        // Reads with GetDeviceDataCommand, while setRemoteHost writes with DeviceDataCommand. The
        // address in the reply may be null; notifyRemoteHost covers that case.
        ResponseHandler<RemoteHostConfig> command = new GetDeviceDataCommand<>((byte) 0x00,
                new RemoteHostConfig());
        command.addSuccessListener(this::notifyRemoteHost);
        forwardErrors(Command.GET_REMOTE_HOST.name(), command);
        send(command);
    }

    /**
     * Get scan mode. <p>
     * Check {@link UHFCallback#didGetScanMode(ScanMode)} for callback.
     *
     * @see #getScanMode(boolean)
     */
    public void getScanMode(boolean isFromEEPROM) {
        // The explicit type argument matches what the other reads infer with the diamond operator,
        // so the behaviour is the same.
        ResponseHandler<ScanModeParameter> command = new ReadEepromCommand<ScanModeParameter>((byte) 0x00, isFromEEPROM,
                new ScanModeParameter(memory));
        command.addSuccessListener(this::notifyScanMode);
        forwardErrors(Command.GET_SCAN_MODE.name(), command);
        send(command);
    }

    /**
     * Get tag presented repeat interval.
     * <br/><br/>
     * Check {@link UHFCallback#didGetTagPresentedRepeatInterval(int)} for callback.
     *
     * @see #getTagPresentedRepeatInterval(boolean)
     */

    public void getTagPresentedRepeatInterval(boolean isFromEEPROM) {
        // The parsed RepeatCountParam is reduced to its int count by
        // notifyTagPresentedRepeatInterval.
        ResponseHandler<RepeatCountParam> command = new ReadEepromCommand<>((byte) 0x00, isFromEEPROM,
                new RepeatCountParam(memory));
        command.addSuccessListener(this::notifyTagPresentedRepeatInterval);
        forwardErrors(Command.GET_TAG_PRESENTED_REPEAT_INTERVAL.name(), command);
        send(command);
    }

    /**
     * Get trigger type.<br/><br/>
     * Check {@link UHFCallback#didGetTriggerType(Set)} for callback.
     *
     * @see #getTriggerType(boolean)
     */
    public void getTriggerType(boolean isFromEEPROM) {
        // The trigger types come back as a Set because several can be enabled at once, which
        // mirrors the Set accepted by setTriggerType.
        ResponseHandler<TriggerTypeSetting> command = new ReadEepromCommand<>((byte) 0x00, isFromEEPROM,
                new TriggerTypeSetting(memory));
        command.addSuccessListener(this::notifyTriggerType);
        forwardErrors(Command.GET_TRIGGER.name(), command);
        send(command);
    }

    /**
     * Get Wi-Fi mac address.<br/><br/>
     * Check {@link UHFCallback#didGetWiFiMacAddress(String)} for callback.
     *
     * @see #getWiFiMacAddress()
     */
    public void getWiFiMacAddress() {
        // The MAC address arrives already converted to a String, and notifyWiFiMacAddress passes
        // it on unchanged.
        ResponseHandler<String> command = new GetWifiMacCommand((byte) 0x00);
        command.addSuccessListener(this::notifyWiFiMacAddress);
        forwardErrors(Command.GET_WIFI_MAC_ADDRESS.name(), command);
        send(command);
    }

    /**
     * Set device name on a BLE device<br/><br/>
     * This command is only supported through BLE interface
     *
     * @see #setBleDeviceName(String)
     */
    public void setBleDeviceName(String name) {
        // Checking the parameters
        if (name == null || name.length() == 0 || name.length() > 7) {
            // A name must be 1 to 7 characters long: "ABCDEFG" passes and "ABCDEFGH" is rejected.
            // Because this check runs before the BLE check, an invalid name produces an error
            // callback on any connection, while a valid name on a non-BLE connection produces only
            // a log line.
            callback.didGeneralError(Command.SET_BLE_DEVICE_NAME.name(), ErrorCode.ERR_PARAM.getMessage());
            GLog.w(TAG, "The length of the device name should not longer than 7 or equals 0.");
            return;
        }
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType() + " interface!" +
                    " It is only supported through BLE interface");
            return;
        }

        // The same '2' selector as the read in getBleDeviceName, but with a value, so this is the
        // write form.
        ResponseHandler<String> command = new EepromCommand(Character.valueOf('2'), name);
        // The lambda captures the requested name, so the local connection is renamed only after
        // the device acknowledges the write.
        command.addSuccessListener(reply -> applyBleDeviceName(name, reply));
        forwardErrors(Command.SET_BLE_DEVICE_NAME.name(), command);
        sendCommand(command, WRITE_UUID.toString());
    }

    /**
     * Set buzzer operation mode.
     *
     * @see #setBuzzerOperationMode(boolean, BuzzerOperationMode)
     */
    public void setBuzzerOperationMode(boolean isWriteEEPROM, BuzzerOperationMode mode) {
        // buildCommands returns the deque to send for this setting, chosen by isWriteEEPROM. Only
        // the last entry gets the success listener, so success is reported once, when that final
        // command succeeds.
        Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0x00, isWriteEEPROM,
                new LegacyBuzzerSetting(memory, mode));
        commands.getLast().addSuccessListener(this::onSetBuzzerOperationModeDone);
        // The whole deque goes to forwardErrors, while the success listener sits only on its last
        // entry.
        forwardErrors(Command.SET_BUZZER_OPERATION_MODE.name(), commands);
        sendCommandList(commands);
    }

    /**
     * Set command trigger state.
     *
     * @see #setCommandTriggerState(State)
     */
    public void setCommandTriggerState(State state) {
        // Only TRIGGER_A is put in the map, so this write touches just that one trigger source.
        Map<TriggerSource, State> triggerStates = new HashMap<>();
        triggerStates.put(TriggerSource.TRIGGER_A, state);

        ResponseHandler<Void> command = new SetTriggerCommand((byte) 0x00, triggerStates);
        command.addSuccessListener(this::onSetCommandTriggerStateDone);
        forwardErrors(Command.SET_COMMAND_TRIGGER.name(), command);
        send(command);
    }

    /**
     * Set event type.
     *
     * @see #setEventType(boolean, BaseTagEvent)
     */
    public <T extends BaseTagEvent> void setEventType(boolean isWriteEEPROM, T event) {
        // An ErrorParameterException from any step inside the try skips every later step,
        // including sendCommandList, and is reported through didGeneralError under SET_EVENT_TYPE.
        try {
            Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0x00, isWriteEEPROM,
                    new TagEventSetting(memory, TAG_EVENT_TYPES, event, true));
            commands.getLast().addSuccessListener(this::onSetEventTypeDone);
            forwardErrors(Command.SET_EVENT_TYPE.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_EVENT_TYPE.name(), e.getMessage());
        }
    }

    /**
     * Set IO state.
     *
     * @see #setIOState(IONumber, IOState)
     */
    public void setIOState(IONumber pinNumber, IOState level) {
        try {
            HashMap<GpioPin, IOState> pins = new HashMap<>();
            // The pin is looked up by the IONumber's numeric value. If the lookup or the command
            // build throws ErrorParameterException, nothing is sent and the catch reports
            // SET_IO_STATE.
            pins.put(GpioPin.getGpioPin(pinNumber.getValue()), level);

            ResponseHandler<Void> command = new GpioSetCommand((byte) 0x00, pins);
            command.addSuccessListener(this::onSetIOStateDone);
            forwardErrors(Command.SET_IO_STATE.name(), command);
            send(command);
        } catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_IO_STATE.name(), e.getMessage());
        }
    }

    /**
     * Set active mode of inventory.
     *
     * @see #setInventoryActiveMode(boolean, ActiveMode)
     */
    public void setInventoryActiveMode(boolean isWriteEEPROM, ActiveMode mode) {
        try {
            Deque<ResponseHandler> commands = new ArrayDeque<>();

            // When isWriteEEPROM is false, a non-persistent EEPROM write is queued first, giving
            // [WriteEepromCommand, SetActiveModeCommand]. When it is true, the deque holds only
            // the SetActiveModeCommand. Either way, SetActiveModeCommand is last.
            if (!isWriteEEPROM) {
                commands.add(new WriteEepromCommand<>((byte) 0x00, false,
                        new ActiveModeSetting(memory, mode)));
            }
            commands.add(new SetActiveModeCommand((byte) 0x00, ACTIVE_MODES, mode));

            // Whichever branch was taken, the last entry is the SetActiveModeCommand, so success
            // is reported only when the mode switch itself succeeds.
            commands.getLast().addSuccessListener(this::onSetInventoryActiveModeDone);
            forwardErrors(Command.SET_INVENTORY_ACTIVE_MODE.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), e.getMessage());
        }
    }

    /**
     * Set output interface.
     *
     * @see #setOutputInterface(boolean, OutputInterface)
     */
    public void setOutputInterface(boolean isWriteEEPROM, OutputInterface oi) {
        try {
            // The requested interface is checked against OUTPUT_INTERFACES when the parameter is
            // built. Any ErrorParameterException this throws is caught below before anything is
            // sent.
            Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0x00,
                    isWriteEEPROM, new OutputInterfaceParam(memory, OUTPUT_INTERFACES, oi));
            commands.getLast().addSuccessListener(this::onSetOutputInterfaceDone);
            forwardErrors(Command.SET_OUTPUT_INTERFACE.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_OUTPUT_INTERFACE.name(), e.getMessage());
        }
    }

    /**
     * Set remote host.
     *
     * @see #setRemoteHost(int, InetSocketAddress)
     */
    public void setRemoteHost(int timeout, InetSocketAddress socketAddress) {
        try {
            // Timeout and address travel together in one DeviceDataCommand. Building the
            // RemoteHostConfig inside the try means a rejected pair reaches didGeneralError
            // instead of being sent.
            ResponseHandler<Void> command = new DeviceDataCommand((byte) 0x00,
                    new RemoteHostConfig(timeout, socketAddress));
            command.addSuccessListener(this::onSetRemoteHostDone);
            forwardErrors(Command.SET_REMOTE_HOST.name(), command);
            send(command);
        } catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_REMOTE_HOST.name(), e.getMessage());
        }
    }

    /**
     * Set scan mode.
     *
     * @see #setScanMode(boolean, ScanMode)
     */
    public void setScanMode(boolean isWriteEEPROM, ScanMode mode) {
        // Unlike setEventType, there is no ErrorParameterException handler here, so anything
        // thrown while building propagates to the caller instead of reaching didGeneralError.
        Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0x00, isWriteEEPROM,
                new ScanModeParameter(memory, mode));
        commands.getLast().addSuccessListener(this::onSetScanModeDone);
        forwardErrors(Command.SET_SCAN_MODE.name(), commands);
        sendCommandList(commands);
    }

    /**
     * Set tag presented repeat interval.
     *
     * @see #setTagPresentedRepeatInterval(boolean, int)
     */
    public void setTagPresentedRepeatInterval(boolean isWriteEEPROM, int repeatInterval) {
        try {
            // The interval is validated when the RepeatCountParam is constructed; a rejected value
            // ends up in the catch and nothing is queued.
            Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0x00, isWriteEEPROM,
                    new RepeatCountParam(memory, repeatInterval));
            commands.getLast().addSuccessListener(this::onSetTagPresentedRepeatIntervalDone);
            forwardErrors(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), e.getMessage());
        }
    }

    /**
     * Set trigger type.
     *
     * @see #setTriggerType(boolean, Set)
     */
    public void setTriggerType(boolean isWriteEEPROM, Set<TriggerType> types) {
        // The whole set of trigger types is written as one setting, with no error handler around
        // the build.
        Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0x00, isWriteEEPROM,
                new TriggerTypeSetting(memory, types));
        commands.getLast().addSuccessListener(this::onSetTriggerTypeDone);
        forwardErrors(Command.SET_TRIGGER.name(), commands);
        sendCommandList(commands);
    }

    /**
     * Set Wi-Fi settings using DHCP.
     *
     * @see #setWifiSettings(String, String)
     */
    public void setWifiSettings(String SSID, String password) {
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        // The steps are queued in this order: leave the current network, switch DHCP on, then
        // join. The join is last, so it carries the success listener.
        commands.add(new WifiQuitCommand((byte) 0x00));
        commands.add(new DhcpCommand((byte) 0x00, true));
        commands.add(new WifiJoinCommand((byte) 0x00, SSID, password));

        commands.getLast().addSuccessListener(this::onSetWifiSettingsDone);
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commands);
        sendCommandList(commands);
    }

    /**
     * Set Wi-Fi settings with static IP address.
     *
     * @see #setWifiSettings(String, String, String, String, String)
     */
    public void setWifiSettings(String SSID, String password, String ip, String router, String mask) {
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        // Static variant: leave the network, set IP, router and mask, switch DHCP off, then join.
        // That makes four steps, with success keyed to the final join.
        commands.add(new WifiQuitCommand((byte) 0x00));
        commands.add(new WifiStaticIpCommand((byte) 0x00, ip, router, mask));
        commands.add(new DhcpCommand((byte) 0x00, false));
        commands.add(new WifiJoinCommand((byte) 0x00, SSID, password));

        commands.getLast().addSuccessListener(this::onSetStaticWifiSettingsDone);
        // Both Wi-Fi overloads report errors and success under SET_WIFI_SETTINGS, so callers
        // cannot tell from the name which variant ran.
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commands);
        sendCommandList(commands);
    }

    private void applyBleDeviceName(String name, String reply) {
        // This keeps the part of the current device name after the first '-'. For example,
        // "Name-A1B2" becomes the suffix "A1B2", and a new name "Shelf" yields "Shelf-A1B2". The
        // current name must contain a '-' for the [1] index to exist.
        String bleAddress = getDeviceName().split("-")[1];
        ((BleConnection) connection).setDeviceName(name + "-" + bleAddress);
        // The success callback fires only after the connection's stored name has been updated.
        onGeneralSuccess(Command.SET_BLE_DEVICE_NAME.name());
    }

    /**
     * Like every notify method here, this silently drops the result when no callback is set, then
     * unwraps the setting into the value the callback expects.
     */
    private void notifyBuzzerOperationMode(LegacyBuzzerSetting setting) {
        if (callback != null) {
            callback.didGetBuzzerOperationMode(setting.getMode());
        }
    }

    /**
     * The raw map is read for TRIGGER_A only. If the reply lacks that key, the callback receives
     * null.
     */
    private void notifyCommandTriggerState(Map map) {
        if (callback != null) {
            callback.didGetCommandTriggerState((State) map.get(TriggerSource.TRIGGER_A));
        }
    }

    /**
     * Forwards the name string from the '2' EEPROM read unchanged.
     */
    private void notifyBleDeviceName(String bleDeviceName) {
        if (callback != null) {
            callback.didGetBleDeviceName(bleDeviceName);
        }
    }

    /**
     * Forwards the version string as returned by FirmwareVersionCommand.
     */
    private void notifyBleFirmwareVersion(String firmwareVersion) {
        if(callback != null) {
            callback.didGetBleFirmwareVersion(firmwareVersion);
        }
    }

    /**
     * Passes the MAC string through unchanged when a callback is set.
     */
    private void notifyWiFiMacAddress(String macAddress) {
        if (callback != null) {
            callback.didGetWiFiMacAddress(macAddress);
        }
    }

    /**
     * Reports only the mode from the parsed ActiveModeSetting.
     */
    private void notifyInventoryActiveMode(ActiveModeSetting setting) {
        if (callback != null) {
            callback.didGetInventoryActiveMode(setting.getMode());
        }
    }

    /**
     * Reduces the parameter object to its OutputInterface value.
     */
    private void notifyOutputInterface(OutputInterfaceParam oi) {
        if (callback != null) {
            callback.didGetOutputInterface(oi.getInterface());
        }
    }

    /**
     * Hands the callback the event object held by the parsed TagEventSetting.
     */
    private void notifyEventType(TagEventSetting event) {
        if (callback != null) {
            callback.didGetEventType(event.getEvent());
        }
    }

    private void notifyIOState(Map map) {
        if (callback != null) {
            // Translates the GpioPin-keyed reply into IONumber keys: IO_4 becomes INPUT_PIN_0, and
            // IO_0, IO_1 and IO_2 become OUTPUT_PIN_0, OUTPUT_PIN_1 and OUTPUT_PIN_2.
            HashMap<IONumber, IOState> pins = new HashMap<>();
            // requireNonNull makes a missing pin throw NullPointerException, so all four pins must
            // be present in the reply for the callback to fire.
            pins.put(IONumber.INPUT_PIN_0, Objects.requireNonNull(((GetGpioCommand.PinState) map.get(GpioPin.IO_4))).getState());
            pins.put(IONumber.OUTPUT_PIN_0, Objects.requireNonNull(((GetGpioCommand.PinState) map.get(GpioPin.IO_0))).getState());
            pins.put(IONumber.OUTPUT_PIN_1, Objects.requireNonNull(((GetGpioCommand.PinState) map.get(GpioPin.IO_1))).getState());
            pins.put(IONumber.OUTPUT_PIN_2, Objects.requireNonNull(((GetGpioCommand.PinState) map.get(GpioPin.IO_2))).getState());

            callback.didGetIOState(pins);
        }
    }

    /**
     * Reduces the parameter object to its ScanMode value.
     */
    private void notifyScanMode(ScanModeParameter mode) {
        if (callback != null) {
            callback.didGetScanMode(mode.getScanMode());
        }
    }

    /**
     * Reduces the parsed parameter to its int count.
     */
    private void notifyTagPresentedRepeatInterval(RepeatCountParam repeatInterval) {
        if (callback != null) {
            callback.didGetTagPresentedRepeatInterval(repeatInterval.getCount());
        }
    }

    /**
     * Reports the Set of trigger types held by the setting.
     */
    private void notifyTriggerType(TriggerTypeSetting triggerTypeSetting) {
        if (callback != null) {
            callback.didGetTriggerType(triggerTypeSetting.getTriggers());
        }
    }

    /**
     * The single-command writes reply with Void, so these handlers ignore the value and report
     * success by name.
     */
    private void onControlBuzzerDone(Void aVoid) {
        onGeneralSuccess(Command.CONTROL_BUZZER.name());
    }

    private void onSetCommandTriggerStateDone(Void aVoid) {
        onGeneralSuccess(Command.SET_COMMAND_TRIGGER.name());
    }

    private void onSetRemoteHostDone(Void aVoid) {
        onGeneralSuccess(Command.SET_REMOTE_HOST.name());
    }

    private void onSetIOStateDone(Void aVoid) {
        onGeneralSuccess(Command.SET_IO_STATE.name());
    }

    /**
     * Takes Object because the listener sits on the last entry of a raw ResponseHandler deque,
     * whose result type is not known here.
     */
    private void onSetBuzzerOperationModeDone(Object result) {
        onGeneralSuccess(Command.SET_BUZZER_OPERATION_MODE.name());
    }

    private void onSetEventTypeDone(Object result) {
        onGeneralSuccess(Command.SET_EVENT_TYPE.name());
    }

    private void onSetInventoryActiveModeDone(Object result) {
        onGeneralSuccess(Command.SET_INVENTORY_ACTIVE_MODE.name());
    }

    private void onSetOutputInterfaceDone(Object result) {
        onGeneralSuccess(Command.SET_OUTPUT_INTERFACE.name());
    }

    private void onSetScanModeDone(Object result) {
        onGeneralSuccess(Command.SET_SCAN_MODE.name());
    }

    private void onSetTagPresentedRepeatIntervalDone(Object result) {
        onGeneralSuccess(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name());
    }

    private void onSetTriggerTypeDone(Object result) {
        onGeneralSuccess(Command.SET_TRIGGER.name());
    }

    /**
     * Two separate handlers report the same name for the DHCP and static Wi-Fi sequences.
     */
    private void onSetWifiSettingsDone(Object result) {
        onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }

    private void onSetStaticWifiSettingsDone(Object result) {
        onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }

    /**
     * When the reply carries no address, the callback receives a timeout of 0 and a null socket
     * address instead of failing.
     */
    private void notifyRemoteHost(RemoteHostConfig config) {
        if (callback != null) {
            RemoteHostConfig.AddressParam address = config.getAddress();
            callback.didGetRemoteHost(address != null ? address.getTimeout() : 0,
                    address != null ? address.getSocketAddress() : null);
        }
    }
}
