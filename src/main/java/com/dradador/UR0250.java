package com.dradador;

import protocol.command.EepromCommand;
import protocol.command.FirmwareVersionCommand;
import protocol.GpioPin;
import protocol.ErrorCode;
import protocol.TriggerSource;
import app.reader.command.DeviceDataCommand;
import app.reader.command.DhcpCommand;
import app.reader.command.GetDeviceDataCommand;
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
import reader.message.transport.RemoteHostConfig;
import app.device.param.ActiveModeSetting;
import app.device.param.RepeatCountParam;
import app.device.param.ScanModeParameter;
import app.device.param.TagEventSetting;
import app.device.param.TriggerTypeSetting;
import app.transport.ResponseHandler;

import android.content.Context;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.IONumber;
import com.dradador.parameters.IOState;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.State;
import com.dradador.parameters.TriggerType;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.transport.BleConnection;
import com.dradador.transport.Transport;
import com.util.exceptions.ErrorParameterException;
import com.util.tools.GLog;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The UR0250 class represents a UHF device.
 */
public class UR0250 extends UHFDevice {
    /**
     * The TAG of this class.
     */
    private static final String TAG = UR0250.class.getSimpleName();
    /**
     * The default active modes
     */
    private static final EnumSet<ActiveMode> DEFAULT_ACTIVE_MODES =
        EnumSet.of(ActiveMode.READ, ActiveMode.COMMAND);
    /**
     * Tag presented event
     */
    private static final EnumSet<BaseTagEvent.EventType> PRESENTED_EVENTS =
        EnumSet.of(BaseTagEvent.EventType.TAG_PRESENTED_EVENT);

    /**
     * Constructor of UHF device on the given transport.
     *
     * @param transport The transport used to talk to the device.
     */
    UR0250(Transport transport) {
        // Package-private so UR0250Scanner can build the device directly on a BleConnection.
        super(transport);
    }

    /**
     * Constructor of UHF device.
     *
     * @param deviceInfo The base device info.
     */
    public UR0250(BaseDeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    /**
     * Constructor of UHF device.
     *
     * @param context The context of application.
     * @param deviceInfo The base device info.
     */
    @Deprecated
    public UR0250(Context context, BaseDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }


    /**
     * Get the BLE device name.
     * It is only supported through ble interface.
     */
    public void getBleDeviceName() {
        // Off BLE the call only logs a warning. Nothing is sent and no callback runs.
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType()
                + " interface!This command is only supported through BLE interface");
            return;
        }
        // Same EepromCommand selector as setBleDeviceName, but without a name argument. The reply
        // reaches callback.didGetBleDeviceName through notifyBleDeviceName.
        ResponseHandler<String> responseHandler = new EepromCommand(Character.valueOf('2'));
        responseHandler.addSuccessListener(this::notifyBleDeviceName);
        // The error handler is registered under the command name before the request goes out.
        forwardErrors(Command.GET_BLE_DEVICE_NAME.name(), responseHandler);
        // BLE-only requests go through sendCommand to the write characteristic instead of send.
        sendCommand(responseHandler, UHFDevice.WRITE_UUID.toString());
    }

    /**
     * Get the rom version through BLE interface.
     * It is only supported through ble interface.
     */
    public void getBleRomVersion() {
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType()
                + " interface! It is only supported through BLE interface");
            return;
        }
        ResponseHandler<String> responseHandler = new FirmwareVersionCommand();
        responseHandler.addSuccessListener(this::notifyBleFirmwareVersion);
        forwardErrors(Command.GET_BLE_FIRMWARE_VERSION.name(), responseHandler);
        sendCommand(responseHandler, UHFDevice.WRITE_UUID.toString());
    }

    /**
     * Get the trigger state.
     */
    public void getCommandTriggerState() {
        // Only the TRIGGER_A entry of the reply is read back in notifyCommandTriggerState.
        ResponseHandler<Map<TriggerSource, State>> responseHandler =
            new GetTriggerStateCommand((byte) 0);
        responseHandler.addSuccessListener(this::notifyCommandTriggerState);
        forwardErrors(Command.GET_COMMAND_TRIGGER.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Get event type.
     *
     * @param isEepromMode The mode to get event type.
     */
    public void getEventType(boolean isEepromMode) {
        // The TagEventSetting passed in is the template the read result is decoded into, limited
        // to PRESENTED_EVENTS. isEepromMode selects the stored setting or the device setting, as
        // in the other getters.
        ResponseHandler<TagEventSetting> protocolTagEvent =
            new ReadEepromCommand<>((byte) 0, isEepromMode,
                new TagEventSetting(memory, PRESENTED_EVENTS, true));
        protocolTagEvent.addSuccessListener(this::notifyEventType);
        forwardErrors(Command.GET_EVENT_TYPE.name(), protocolTagEvent);
        send(protocolTagEvent);
    }

    /**
     * Get the I/O channel state.
     */
    public void getIOState() {
        ResponseHandler<Map<GpioPin, GetGpioCommand.PinState>> responseHandler = new GetGpioCommand((byte) 0);
        responseHandler.addSuccessListener(this::notifyIOState);
        forwardErrors(Command.GET_IO_STATE.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Get the active mode.
     *
     * @param isEepromMode The Eeprom mode.
     */
    public void getInventoryActiveMode(boolean isEepromMode) {
        // ActiveModeSetting built from memory is the template the reply is decoded into.
        ResponseHandler<ActiveModeSetting> protocolActiveMode =
            new ReadEepromCommand<>((byte) 0, isEepromMode,
                new ActiveModeSetting(memory));
        protocolActiveMode.addSuccessListener(this::notifyInventoryActiveMode);
        forwardErrors(Command.GET_INVENTORY_ACTIVE_MODE.name(), protocolActiveMode);
        send(protocolActiveMode);
    }

    /**
     * Get the remote host.
     */
    public void getRemoteHost() {
        ResponseHandler<RemoteHostConfig> protocolRemoteHostConfig = new GetDeviceDataCommand<>(
            (byte) 0, new RemoteHostConfig());
        protocolRemoteHostConfig.addSuccessListener(this::notifyRemoteHost);
        forwardErrors(Command.GET_REMOTE_HOST.name(), protocolRemoteHostConfig);
        send(protocolRemoteHostConfig);
    }

    /**
     * Get the scan mode.
     *
     * @param isEepromMode The Eeprom mode.
     */
    public void getScanMode(boolean isEepromMode) {
        ResponseHandler<ScanModeParameter> protocolScanMode =
            new ReadEepromCommand<>((byte) 0, isEepromMode,
                new ScanModeParameter(memory));
        protocolScanMode.addSuccessListener(this::notifyScanMode);
        forwardErrors(Command.GET_SCAN_MODE.name(), protocolScanMode);
        send(protocolScanMode);
    }

    /**
     * Get the tag presented interval .
     *
     * @param isEepromMode The Eeprom mode.
     */
    public void getTagPresentedRepeatInterval(boolean isEepromMode) {
        ResponseHandler<RepeatCountParam> protocolRepeatCount =
            new ReadEepromCommand<>((byte) 0, isEepromMode,
                new RepeatCountParam(memory));
        protocolRepeatCount.addSuccessListener(this::notifyTagPresentedRepeatInterval);
        forwardErrors(Command.GET_TAG_PRESENTED_REPEAT_INTERVAL.name(), protocolRepeatCount);
        send(protocolRepeatCount);
    }

    /**
     * Get the trigger type.
     *
     * @param isEepromMode The Eeprom mode.
     */
    public void getTriggerType(boolean isEepromMode) {
        ResponseHandler<TriggerTypeSetting> protocolTriggerTypeSetting =
            new ReadEepromCommand<>((byte) 0, isEepromMode,
                new TriggerTypeSetting(memory));
        protocolTriggerTypeSetting.addSuccessListener(this::notifyTriggerType);
        forwardErrors(Command.GET_TRIGGER.name(), protocolTriggerTypeSetting);
        send(protocolTriggerTypeSetting);
    }

    /**
     * Get the WiFi MAC address.
     */
    public void getWiFiMacAddress() {
        ResponseHandler<String> responseHandler = new GetWifiMacCommand((byte) 0);
        responseHandler.addSuccessListener(this::notifyWiFiMacAddress);
        forwardErrors(Command.GET_WIFI_MAC_ADDRESS.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Notify callback the active mode.
     *
     * @param activeModeSetting The active mode setting.
     */
    private void notifyInventoryActiveMode(ActiveModeSetting activeModeSetting) {
        if (callback != null) {
            callback.didGetInventoryActiveMode(activeModeSetting.getMode());
        }
    }

    /**
     * Notify callback send the remote host data.
     *
     * @param remoteHost The remote host.
     */
    private void notifyRemoteHost(RemoteHostConfig remoteHost) {
        if (callback != null) {
            RemoteHostConfig.AddressParam addressParam = remoteHost.getAddress();
            // A reply without an address is reported as timeout 0 with a null socket address.
            callback.didGetRemoteHost((addressParam != null) ? addressParam.getTimeout() : 0,
                (addressParam != null) ? addressParam.getSocketAddress() : null);
        }
    }

    /**
     * Notify callback the scan mode setting.
     *
     * @param scanModeParameter The scan mode setting.
     */
    private void notifyScanMode(ScanModeParameter scanModeParameter) {
        if (callback != null) {
            callback.didGetScanMode(scanModeParameter.getScanMode());
        }
    }

    /**
     * Notify callback the command trigger state.
     *
     * @param responseMap The command trigger state.
     */
    private void notifyCommandTriggerState(Map responseMap) {
        if (callback != null) {
            // A reply with no TRIGGER_A entry is passed on as a null State.
            callback.didGetCommandTriggerState((State) responseMap.get(TriggerSource.TRIGGER_A));
        }
    }

    /**
     * Notify callback send the io state.
     *
     * @param responseMap The state of each pin.
     */
    private void notifyIOState(Map responseMap) {
        if (callback != null) {
            // Pin mapping: INPUT_PIN_0 comes from IO_4, and OUTPUT_PIN_0..2 come from IO_0..IO_2.
            // A reply missing any of these four pins throws NullPointerException before the
            // callback is called.
            Map<IONumber, IOState> resultMap = new HashMap<>();
            resultMap.put(IONumber.INPUT_PIN_0, Objects.requireNonNull(
                ((GetGpioCommand.PinState) responseMap.get(GpioPin.IO_4))).getState());
            resultMap.put(IONumber.OUTPUT_PIN_0, Objects.requireNonNull(
                ((GetGpioCommand.PinState) responseMap.get(GpioPin.IO_0))).getState());
            resultMap.put(IONumber.OUTPUT_PIN_1, Objects.requireNonNull(
                ((GetGpioCommand.PinState) responseMap.get(GpioPin.IO_1))).getState());
            resultMap.put(IONumber.OUTPUT_PIN_2, Objects.requireNonNull(
                ((GetGpioCommand.PinState) responseMap.get(GpioPin.IO_2))).getState());
            callback.didGetIOState(resultMap);
        }
    }

    /**
     * Notify callback send the Event type.
     *
     * @param event The event type.
     */
    private void notifyEventType(TagEventSetting event) {
        if (callback != null) {
            callback.didGetEventType(event.getEvent());
        }
    }

    /**
     * Notify callback the tag presented repeat interval.
     *
     * @param count The count of repeat interval.
     */
    private void notifyTagPresentedRepeatInterval(RepeatCountParam count) {
        if (callback != null) {
            callback.didGetTagPresentedRepeatInterval(count.getCount());
        }
    }

    /**
     * Notify callback send the trigger type.
     *
     * @param triggerTypeSetting The trigger type setting.
     */
    private void notifyTriggerType(TriggerTypeSetting triggerTypeSetting) {
        if (callback != null) {
            callback.didGetTriggerType(triggerTypeSetting.getTriggers());
        }
    }

    /**
     * Notify callback send the WiFi MAC address.
     *
     * @param mac The device WiFi MAC address.
     */
    private void notifyWiFiMacAddress(String mac) {
        if (callback != null) {
            callback.didGetWiFiMacAddress(mac);
        }
    }

    /**
     * Set the command trigger state.
     *
     * @param state The state of the trigger.
     */
    public void setCommandTriggerState(State state) {
        // Only TRIGGER_A is written. Other trigger sources are left out of the request.
        Map<TriggerSource, State> triggerState = new HashMap<>();
        triggerState.put(TriggerSource.TRIGGER_A, state);

        ResponseHandler<Void> responseHandler =
            new SetTriggerCommand((byte) 0, triggerState);
        responseHandler.addSuccessListener(this::onSetCommandTriggerStateDone);
        forwardErrors(Command.SET_COMMAND_TRIGGER.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Set the trigger type.
     *
     * @param isEepromMode The request mode, EEPROM mode or DEVICE mode.
     * @param triggerType The trigger type.
     */
    public void setTriggerType(boolean isEepromMode, Set<TriggerType> triggerType) {
        // The setting may be built into several write commands. Only the last one gets the success
        // listener, so success is reported once, after the whole deque.
        Deque commandList = WriteEepromCommand.buildCommands((byte) 0,
            isEepromMode, new TriggerTypeSetting(memory, triggerType));
        ((WriteEepromCommand) commandList.getLast()).addSuccessListener(this::onSetTriggerTypeDone);
        // The list is registered under the command name before sendCommandList sends it, mirroring
        // forwardErrors for single commands.
        forwardErrors(Command.SET_TRIGGER.name(), commandList);
        sendCommandList(commandList);
    }

    /**
     * Set the active mode.
     *
     * @param isEepromMode The request mode, EEPROM mode or DEVICE mode.
     * @param mode The active mode.
     */
    public void setInventoryActiveMode(boolean isEepromMode, ActiveMode mode) {
        try {
            Deque<ResponseHandler> commandList = new ArrayDeque<>();

            // In device mode a WriteEepromCommand with false is queued ahead of
            // SetActiveModeCommand. In EEPROM mode only SetActiveModeCommand is sent.
            if (!isEepromMode) {
                commandList.add(new WriteEepromCommand<>((byte) 0,
                    false, new ActiveModeSetting(memory, mode)));
            }
            // The READ and COMMAND modes from DEFAULT_ACTIVE_MODES go with the chosen mode in
            // every case.
            commandList.add(new SetActiveModeCommand((byte) 0,
                DEFAULT_ACTIVE_MODES, mode));
            // Success is reported only when the last command, SetActiveModeCommand, succeeds.
            commandList.getLast().addSuccessListener((Object o) -> onSetInventoryActiveModeDone(o));
            forwardErrors(UHFDevice.Command.SET_INVENTORY_ACTIVE_MODE.name(), commandList);
            sendCommandList(commandList);
        } catch (ErrorParameterException exception) {
            // A parameter error stops the whole list. Nothing is sent and ERR_PARAM is reported
            // under SET_INVENTORY_ACTIVE_MODE.
            exception.printStackTrace();
            callback.didGeneralError(UHFDevice.Command.SET_INVENTORY_ACTIVE_MODE.name(),
                ErrorCode.ERR_PARAM.getMessage());
        }
    }

    /**
     * Set the WiFi settings.
     *
     * @param ssid the name of the AP.
     * @param password the password of the AP.
     */
    public void setWifiSettings(String ssid, String password) {
        Deque<ResponseHandler> commandList = new ArrayDeque<>();

        // DHCP order: leave the current AP, enable DHCP, then join. Success is reported only after
        // the join reply.
        commandList.add(new WifiQuitCommand((byte) 0));
        commandList.add(new DhcpCommand((byte) 0, true));
        commandList.add(new WifiJoinCommand((byte) 0, ssid, password));
        commandList.getLast().addSuccessListener((Object o) -> onSetWifiSettingsDone(o));
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commandList);
        sendCommandList(commandList);
    }

    /**
     * Set the WiFi settings.
     *
     * @param ssid the name of the AP.
     * @param password the password of the AP.
     * @param ip the ip address.
     * @param mask the mask address.
     * @param gateway the gateway address.
     */
    public void setWifiSettings(String ssid, String password, String ip, String mask,
                                String gateway) {
        Deque<ResponseHandler> commandList = new ArrayDeque<>();

        // Static IP order: leave the current AP, set the address, disable DHCP, then join last,
        // after all addressing commands.
        commandList.add(new WifiQuitCommand((byte) 0));
        commandList.add(new WifiStaticIpCommand((byte) 0, ip, gateway,
            mask));
        commandList.add(new DhcpCommand((byte) 0, false));
        commandList.add(new WifiJoinCommand((byte) 0, ssid, password));
        commandList.getLast().addSuccessListener((Object o) -> onSetStaticWifiSettingsDone(o));
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commandList);
        sendCommandList(commandList);
    }

    /**
     * Set event type.
     *
     * @param isEepromMode The mode to register type
     * @param defaultParameter The default parameter.
     * @param <T> The BaseTagEvent class.
     */
    public <T extends BaseTagEvent> void setEventType(boolean isEepromMode, T defaultParameter) {
        try {
            // The TagEventSetting carries defaultParameter for the presented event. A parameter
            // error means nothing is sent.
            Deque commandList = WriteEepromCommand.buildCommands((byte) 0,
                isEepromMode, new TagEventSetting(memory, PRESENTED_EVENTS,
                    defaultParameter, true));
            ((WriteEepromCommand) commandList.getLast()).addSuccessListener(this::onSetEventTypeDone);
            forwardErrors(Command.SET_EVENT_TYPE.name(), commandList);
            sendCommandList(commandList);
        } catch (ErrorParameterException e) {
            e.printStackTrace();
            callback.didGeneralError(Command.SET_EVENT_TYPE.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    /**
     * Set tag presented interval repeat count.
     *
     * @param isEepromMode The mode to register count
     * @param count The repeat count.
     */
    public void setTagPresentedRepeatInterval(boolean isEepromMode, int count) {
        try {
            Deque commandList =
                WriteEepromCommand.buildCommands((byte) 0, isEepromMode,
                    new RepeatCountParam(memory, count));
            ((WriteEepromCommand) commandList.getLast()).addSuccessListener(this::onSetTagPresentedRepeatIntervalDone);
            forwardErrors(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), commandList);
            sendCommandList(commandList);
        } catch (ErrorParameterException e) {
            // Unlike the other setters, this reports the exception's own message instead of
            // ERR_PARAM and prints no stack trace.
            callback.didGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(),
                e.getMessage());
        }
    }

    /**
     * Set scan mode.
     *
     * @param isEepromMode The mode to register scan mode
     * @param defaultScanMode The default scan mode.
     */
    public void setScanMode(boolean isEepromMode, ScanMode defaultScanMode) {
        // As in setTriggerType, only the last built command carries the success listener.
        Deque commandList = WriteEepromCommand.buildCommands((byte) 0,
            isEepromMode, new ScanModeParameter(memory, defaultScanMode));
        ((WriteEepromCommand) commandList.getLast()).addSuccessListener(this::onSetScanModeDone);
        forwardErrors(Command.SET_SCAN_MODE.name(), commandList);
        sendCommandList(commandList);
    }

    /**
     * Set the remote host.
     *
     * @param timeout The timeout.
     * @param remoteHost The address of the remote host.
     */
    public void setRemoteHost(int timeout, InetSocketAddress remoteHost) {
        try {
            // An ErrorParameterException from building RemoteHostConfig reports its own message,
            // and nothing is sent.
            ResponseHandler<Void> protocolRemoteHostConfig =
                new DeviceDataCommand((byte) 0,
                    new RemoteHostConfig(timeout, remoteHost));
            protocolRemoteHostConfig.addSuccessListener(this::onSetRemoteHostDone);
            forwardErrors(Command.SET_REMOTE_HOST.name(), protocolRemoteHostConfig);
            send(protocolRemoteHostConfig);
        } catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_REMOTE_HOST.name(), e.getMessage());
        }
    }

    /**
     * Set the I/O state to output pin.
     *
     * @param ioNumber Which output pin is.
     * @param ioState The output pin high or low.
     */
    public void setIOState(IONumber ioNumber, IOState ioState) {
        try {
            HashMap<GpioPin, IOState> pinStateMap = new HashMap<>();
            // The public IONumber value is mapped to a device pin through GpioPin.getGpioPin. A
            // parameter error reports ERR_PARAM, and nothing is sent.
            pinStateMap.put(GpioPin.getGpioPin(ioNumber.getValue()), ioState);
            ResponseHandler<Void> responseHandler = new GpioSetCommand(
                (byte) 0, pinStateMap);
            responseHandler.addSuccessListener(this::onSetIOStateDone);
            forwardErrors(Command.SET_IO_STATE.name(), responseHandler);
            send(responseHandler);
        } catch (ErrorParameterException e) {
            e.printStackTrace();
            callback.didGeneralError(Command.SET_IO_STATE.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    /**
     * Set ble device name.
     *
     * @param newDeviceName The new ble device name.
     */
    public void setBleDeviceName(String newDeviceName) {
        // A valid name has 1 to 7 characters. The length check runs before the interface check, so
        // a bad name gets an error callback on any interface, while a valid name off BLE only
        // logs.
        if (newDeviceName == null || newDeviceName.length() == 0 || newDeviceName.length() > 7) {
            callback.didGeneralError(Command.SET_BLE_DEVICE_NAME.name(), ErrorCode.ERR_PARAM.getMessage());
            GLog.w(TAG, "The length of the device name should not longer than 7 or equals 0.");
            return;
        }
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType()
                + " interface! It is only supported through BLE interface");
            return;
        }
        ResponseHandler<String> responseHandler =
            new EepromCommand(Character.valueOf('2'), newDeviceName);
        // Once the device accepts the name, applyBleDeviceName sets the connection id to the new
        // name, then "-", then the second "-"-separated part of the current name. For example,
        // "ABC" with "UR-1234" gives "ABC-1234".
        responseHandler.addSuccessListener((String oldName) -> applyBleDeviceName(newDeviceName, oldName));
        forwardErrors(Command.SET_BLE_DEVICE_NAME.name(), responseHandler);
        sendCommand(responseHandler, UHFDevice.WRITE_UUID.toString());
    }

    /**
     * Updates the connection's device name with the new prefix and reports success.
     * @param newDeviceName The new ble device name.
     * @param responseMessage The response to set the ble device name.
     */
    private void applyBleDeviceName(String newDeviceName, String responseMessage) {
        ((BleConnection) connection)
            .setDeviceName(newDeviceName + "-" + getDeviceName().split("-")[1]);
        // Success is reported only after the connection id has been updated.
        onGeneralSuccess(Command.SET_BLE_DEVICE_NAME.name());
    }

    /**
     * Notify callback send the ble firmware version.
     *
     * @param bleFirmwareVersion The ble firmware version.
     */
    private void notifyBleFirmwareVersion(String bleFirmwareVersion) {
        if (callback != null) {
            callback.didGetBleFirmwareVersion(bleFirmwareVersion);
        }
    }

    /**
     * Notify callback send the ble device name.
     *
     * @param responseMessage The response to get ble device name.
     */
    private void notifyBleDeviceName(String responseMessage) {
        if (callback != null) {
            callback.didGetBleDeviceName(responseMessage);
        }
    }

    /**
     * Notify that the command to set the inventory active mode has successfully sent.
     * @param responseMessage The response of setting the active mode.
     */
    private void onSetInventoryActiveModeDone(Object responseMessage) {
        // The response is ignored. Reaching this listener means the last command of the list
        // succeeded.
        onGeneralSuccess(Command.SET_INVENTORY_ACTIVE_MODE.name());
    }

    /**
     * Notify that the command to set the scan mode has successfully sent.
     * @param responseMessage The response of setting the scan mode.
     */
    private void onSetScanModeDone(Object responseMessage) {
        onGeneralSuccess(Command.SET_SCAN_MODE.name());
    }

    /**
     * Notify that the command to set the event type has successfully sent.
     * @param responseMessage The response of setting the event type.
     */
    private void onSetEventTypeDone(Object responseMessage) {
        onGeneralSuccess(Command.SET_EVENT_TYPE.name());
    }

    /**
     * Notify that the command to set the trigger type has successfully sent.
     * @param responseMessage The response of setting the trigger type.
     */
    private void onSetTriggerTypeDone(Object responseMessage) {
        onGeneralSuccess(Command.SET_TRIGGER.name());
    }

    /**
     * Notify that the command to set the tag presented repeat interval has successfully sent.
     * @param responseMessage The response of setting the repeat interval.
     */
    private void onSetTagPresentedRepeatIntervalDone(Object responseMessage) {
        onGeneralSuccess(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name());
    }

    /**
     * Notify that the WiFi settings using DHCP have successfully sent.
     * @param responseMessage The response of joining the AP.
     */
    private void onSetWifiSettingsDone(Object responseMessage) {
        // Shared by both listeners for the WiFi settings. The DHCP and static paths both report
        // SET_WIFI_SETTINGS.
        onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }

    /**
     * Notify that the WiFi settings using a static IP have successfully sent.
     * @param responseMessage The response of joining the AP.
     */
    private void onSetStaticWifiSettingsDone(Object responseMessage) {
        onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }

    /**
     * Notify that the command to set the remote host has successfully sent.
     * @param responseMessage The response of setting the remote host.
     */
    private void onSetRemoteHostDone(Void responseMessage) {
        onGeneralSuccess(Command.SET_REMOTE_HOST.name());
    }

    /**
     * Notify that the command to set IO state has successfully sent.
     * @param responseMessage The response of setting the IO state.
     */
    private void onSetIOStateDone(Void responseMessage) {
        onGeneralSuccess(Command.SET_IO_STATE.name());
    }

    /**
     * Notify that the command to set the trigger state has successfully sent.
     * @param responseMessage The response of setting the trigger state.
     */
    private void onSetCommandTriggerStateDone(Void responseMessage) {
        onGeneralSuccess(Command.SET_COMMAND_TRIGGER.name());
    }
}
