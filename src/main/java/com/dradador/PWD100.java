/*
 * Sends configuration and query commands to a UHF reader and turns each reply into a callback.
 * Every public method builds one command object, or a deque of them. It attaches a success
 * listener that converts the result for `callback` and a failure route tagged with a `Command`
 * name, then queues the work through `send` or `sendCommandList`. Getters mostly read
 * EEPROM-backed parameters bound to the inherited `memory`, passing `isCommandMode` straight
 * through. Multi-step setters attach success only to the last command of the deque, so each call
 * reports success at most once.
 */
package com.dradador;

import app.device.param.ActiveModeFilterSetting;
import app.device.param.ActiveModeSetting;
import app.device.param.RepeatCountParam;
import app.device.param.ScanModeParameter;
import app.device.param.TagDataEncodeParam;
import app.device.param.TagEventSetting;
import app.device.param.TriggerTypeSetting;
import app.reader.command.DeviceDataCommand;
import app.reader.command.GetDeviceDataCommand;
import app.reader.command.DhcpCommand;
import app.reader.command.GetInventoryOptionCommand;
import app.reader.command.GetTriggerStateCommand;
import app.reader.command.GetWifiMacCommand;
import app.reader.command.InventoryOptionCommand;
import app.reader.command.InventorySelectCommand;
import app.reader.command.ReadEepromCommand;
import app.reader.command.SelectTagCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.SetTriggerCommand;
import app.reader.command.WifiJoinCommand;
import app.reader.command.WifiQuitCommand;
import app.reader.command.WifiStaticIpCommand;
import app.reader.command.WriteEepromCommand;
import app.transport.ResponseHandler;
import protocol.ErrorCode;
import protocol.TriggerSource;
import reader.message.transport.RemoteHostConfig;

import android.content.Context;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.InventoryOption;
import com.dradador.parameters.ScanMode;
import com.dradador.parameters.SelectInfo;
import com.dradador.parameters.Session;
import com.dradador.parameters.State;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.Target;
import com.dradador.parameters.TriggerType;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.transport.Transport;
import com.util.exceptions.ErrorParameterException;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PWD100 extends UHFDevice {
    /**
     * Active modes this model handles. Only READ and COMMAND are passed to both the EEPROM filter
     * read and `SetActiveModeCommand`, so the get and set paths work on the same subset.
     */
    private static final EnumSet<ActiveMode> readCommandActiveModes =
            EnumSet.of(ActiveMode.READ, ActiveMode.COMMAND);

    /**
     * Both presented-event variants. `getEventType` and `setEventType` share this set, so the read
     * and the write cover the same event types.
     */
    private static final EnumSet<BaseTagEvent.EventType> presentedEventTypes =
            EnumSet.of(BaseTagEvent.EventType.TAG_PRESENTED_EVENT,
                    BaseTagEvent.EventType.TAG_PRESENTED_EVENT_EX);

    //region GET
    public void getInventoryActiveMode(boolean isCommandMode) {
        // Reads the stored active mode from EEPROM through a filter limited to READ and COMMAND.
        // `isCommandMode` goes to the read command unchanged.
        ResponseHandler<ActiveModeFilterSetting> command =
                new ReadEepromCommand<>(
                        (byte) 0, isCommandMode,
                        new ActiveModeFilterSetting(memory, readCommandActiveModes));
        command.addSuccessListener(this::notifyInventoryActiveMode);
        // Failures are reported under GET_INVENTORY_ACTIVE_MODE by the listener named
        // reportGetInventoryActiveModeError.
        command.addFailureListener(this::reportGetInventoryActiveModeError);
        send(command);
    }

    public void getRemoteHost() {
        // Starts from an empty `RemoteHostConfig` and queries device data rather than EEPROM.
        // `setRemoteHost`, by contrast, builds the config from a timeout and an address.
        GetDeviceDataCommand<RemoteHostConfig> remoteHost = new GetDeviceDataCommand<>((byte) 0,
                new RemoteHostConfig());
        remoteHost.addSuccessListener(this::notifyRemoteHost);
        forwardErrors(Command.GET_REMOTE_HOST.name(), remoteHost);
        send(remoteHost);
    }

    public void getInventoryOption() {
        ResponseHandler<InventoryOption> command =
                new GetInventoryOptionCommand((byte) 0);
        command.addSuccessListener(this::notifyInventoryOption);
        forwardErrors(Command.GET_INVENTORY_OPTION.name(), command);
        send(command);
    }

    public void getCommandTriggerState() {
        // The result is a map keyed by trigger source, but `notifyCommandTriggerState` forwards
        // only the TRIGGER_A entry.
        ResponseHandler<Map<TriggerSource, State>> reponse =
                new GetTriggerStateCommand((byte) 0);
        reponse.addSuccessListener(this::notifyCommandTriggerState);
        forwardErrors(Command.GET_COMMAND_TRIGGER.name(), reponse);
        send(reponse);
    }

    public void getEventType(boolean isCommandMode) {
        // Uses the false flag, as `setEventType` does, so the read and the write build
        // `TagEventSetting` the same way.
        ResponseHandler<TagEventSetting> command = new ReadEepromCommand<>(
                (byte) 0, isCommandMode,
                new TagEventSetting(memory, presentedEventTypes, false));
        command.addSuccessListener(this::notifyEventType);
        forwardErrors(Command.GET_EVENT_TYPE.name(), command);
        send(command);
    }

    public void getWiFiMacAddress() {
        ResponseHandler<String> command =
                new GetWifiMacCommand((byte) 0);
        command.addSuccessListener(this::notifyWiFiMacAddress);
        forwardErrors(Command.GET_WIFI_MAC_ADDRESS.name(), command);
        send(command);
    }
    //endregion GET

    //region SET
    public void setInventoryActiveMode(boolean isCommandMode, ActiveMode activeMode) {
        try {
            Deque<ResponseHandler> commands = new ArrayDeque<>();
            // Outside command mode, the mode is first written to EEPROM; in command mode, only the
            // live `SetActiveModeCommand` is sent. Example: `isCommandMode` false gives a deque of
            // two commands, true gives one.
            if (!isCommandMode) {
                commands.add(new WriteEepromCommand<>(
                        (byte) 0, false,
                        new ActiveModeSetting(memory, activeMode)));
            }
            commands.add(new SetActiveModeCommand(
                    (byte) 0, readCommandActiveModes, activeMode));
            // Every command in the chain reports failure under SET_INVENTORY_ACTIVE_MODE, but only
            // the last one reports success. A two-command chain therefore yields one success
            // notification.
            for (ResponseHandler command : commands) {
                command.addFailureListener(this::forwardSetInventoryActiveModeError);
            }
            commands.getLast().addSuccessListener(this::onSetInventoryActiveModeDone);
            sendCommandList(commands);
        }
        catch (ErrorParameterException e) {
            onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), e.getMessage());
        }
    }

    public void setInventoryOption(InventoryOption inventoryOption) {
        ResponseHandler<Void> command =
                new InventoryOptionCommand((byte) 0, inventoryOption);
        command.addSuccessListener(this::onSetInventoryOptionDone);
        forwardErrors(Command.SET_INVENTORY_OPTION.name(), command);
        send(command);
    }

    public void setTagPresentedRepeatInterval(boolean isCommandMode, int repeatInterval) {
        try {
            // `buildCommands` returns a deque whose length depends on `isCommandMode`. It must be
            // non-empty, because `getLast` throws on an empty deque.
            Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands(
                    (byte) 0, isCommandMode,
                    new RepeatCountParam(memory, repeatInterval));
            commands.getLast().addSuccessListener(this::onSetTagPresentedRepeatIntervalDone);
            forwardErrors(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), commands);
            sendCommandList(commands);
        }
        catch (ErrorParameterException e) {
            // This path reports the build error through `callback` directly rather than through
            // `onGeneralError` as `setFilter` does.
            callback.didGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), e.getMessage());
        }
    }

    public void setFilter(boolean isCommandMode, Set<TagDataEncodeType> tagEncodingTypes) {
        try {
            Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands(
                    (byte) 0, isCommandMode,
                    new TagDataEncodeParam(memory, tagEncodingTypes, true));
            commands.getLast().addSuccessListener(this::onSetFilterDone);
            forwardErrors(Command.SET_FILTER.name(), commands);
            sendCommandList(commands);
        }
        catch (ErrorParameterException e) {
            onGeneralError(Command.SET_FILTER.name(), e.getMessage());
        }
    }

    public void setCommandTriggerState(State state) {
        // State is set by TriggerSource.TRIGGER_A
        Map<TriggerSource, State> states = new HashMap<>();
        states.put(TriggerSource.TRIGGER_A, state);
        ResponseHandler<Void> reponse =
                new SetTriggerCommand((byte) 0, states);
        reponse.addSuccessListener(this::onSetCommandTriggerStateDone);
        forwardErrors(Command.SET_COMMAND_TRIGGER.name(), reponse);
        send(reponse);
    }

    public void setRemoteHost(int time, InetSocketAddress address) {
        try {
            // `RemoteHostConfig` pairs the timeout with the address. A parameter error while
            // building it or the command is reported with the ERR_PARAM message, not the exception
            // text, and nothing is sent.
            DeviceDataCommand remoteHost = new DeviceDataCommand((byte) 0,
                    new RemoteHostConfig(time, address));
            remoteHost.addSuccessListener(this::onRemoteHostSet);
            forwardErrors(Command.SET_REMOTE_HOST.name(), remoteHost);
            send(remoteHost);
        } catch (ErrorParameterException e) {
            e.printStackTrace();
            callback.didGeneralError(
                    Command.SET_REMOTE_HOST.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    /**
     * Starts a select condition that carries a session and a target.
     * `appendSearchOrFilterTagCondition` sends only further select entries through
     * `InventorySelectCommand`.
     */
    public void newSearchOrFilterTagCondition(
            Session session, Target target, List<SelectInfo> selectInfos) {
        ResponseHandler<Void> command = new SelectTagCommand(
                (byte) 0, session, target, selectInfos);
        command.addSuccessListener(this::onNewSearchingTagConditionDone);
        forwardErrors(Command.NEW_SEARCHING_TAG_CONDITION.name(), command);
        send(command);
    }

    public void appendSearchOrFilterTagCondition(
            List<SelectInfo> selectInfos) {
        ResponseHandler<Void> command = new InventorySelectCommand(
                (byte) 0, selectInfos);
        command.addSuccessListener(this::onAppendSearchingTagConditionDone);
        forwardErrors(Command.APPEND_SEARCHING_TAG_CONDITION.name(), command);
        send(command);
    }
    //endregion SET

    private void reportGetInventoryActiveModeError(ErrorCode result, String errMsg) {
        onGeneralError(Command.GET_INVENTORY_ACTIVE_MODE.name(), errMsg);
    }

    private void notifyInventoryActiveMode(ActiveModeFilterSetting activeMode) {
        // Each notify handler checks `callback` for null, so results are dropped without error
        // when no callback is set.
        if (callback != null) {
            callback.didGetInventoryActiveMode(activeMode.getMode());
        }
    }

    /**
     * Takes `Object` rather than `ErrorCode` so the same listener can be attached to every raw
     * `ResponseHandler` in the deque.
     */
    private void forwardSetInventoryActiveModeError(Object result, String errMsg) {
        onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), errMsg);
    }

    private void notifyInventoryOption(InventoryOption inventoryOption) {
        if (callback != null) {
            callback.didGetInventoryOption(inventoryOption);
        }
    }

    private void notifyRemoteHost(RemoteHostConfig remoteHost) {
        if (null != callback) {
            // A reply without an address is reported as timeout 0 and a null socket address
            // instead of as an error.
            RemoteHostConfig.AddressParam addressParam = remoteHost.getAddress();
            callback.didGetRemoteHost(
                    addressParam != null? addressParam.getTimeout() : 0,
                    addressParam != null? addressParam.getSocketAddress() : null);
        }
    }

    private void notifyCommandTriggerState(Map<TriggerSource, State> states) {
        if (callback != null) {
            // `Map.get` yields null when the reply has no TRIGGER_A entry, and that null is passed
            // on to the callback as the state.
            callback.didGetCommandTriggerState(states.get(TriggerSource.TRIGGER_A));
        }
    }

    private void notifyFilter(TagDataEncodeParam tagDataEncodeParam) {
        if (callback != null) {
            callback.didGetFilter(tagDataEncodeParam.getEncodeTypes());
        }
    }

    private void notifyTagPresentedRepeatInterval(RepeatCountParam param) {
        if (callback != null) {
            callback.didGetTagPresentedRepeatInterval(param.getCount());
        }
    }

    private void onRemoteHostSet(Void obj) {
        onGeneralSuccess(Command.SET_REMOTE_HOST.name());
    }

    private void notifyEventType(TagEventSetting tagEventSetting) {
        if (callback != null) {
            callback.didGetEventType(tagEventSetting.getEvent());
        }
    }

    private void onSetEventTypeDone(Object result) {
        onGeneralSuccess(Command.SET_EVENT_TYPE.name());
    }

    public <T extends BaseTagEvent> void setEventType(boolean isCommandMode, T event) {
        try {
            // Builds the event setting from the shared presented-event set and the given event.
            // Success rides on the last command of the deque, and failures are reported under
            // SET_EVENT_TYPE.
            Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands(
                    (byte) 0, isCommandMode,
                    new TagEventSetting(memory, presentedEventTypes, event, false));
            commands.getLast().addSuccessListener(this::onSetEventTypeDone);
            forwardErrors(Command.SET_EVENT_TYPE.name(), commands);
            sendCommandList(commands);
        }
        catch (ErrorParameterException e) {
            callback.didGeneralError(Command.SET_EVENT_TYPE.name(), e.getMessage());
        }
    }

    private void onSetFilterDone(Object result) {
        onGeneralSuccess(Command.SET_FILTER.name());
    }

    private void onSetCommandTriggerStateDone(Void result) {
        onGeneralSuccess(Command.SET_COMMAND_TRIGGER.name());
    }
    private void onSetScanModeDone(Object result) {
        onGeneralSuccess(Command.SET_SCAN_MODE.name());
    }
    private void onSetWifiSettingsDone(Object result) {
        onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }
    private void notifyWiFiMacAddress(String macAddress) {
        if (callback != null) {
            callback.didGetWiFiMacAddress(macAddress);
        }
    }
    private void onSetInventoryActiveModeDone(Object result) {
        onGeneralSuccess(Command.SET_INVENTORY_ACTIVE_MODE.name());
    }
    private void onSetTagPresentedRepeatIntervalDone(Object result) {
        onGeneralSuccess(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name());
    }

    public void setWifiSettings(String ssid, String pwd, String ip, String subnetmask, String gateway) {
        // The order is quit, static address, DHCP off, join. The join comes last, so success is
        // only reported once the join command succeeds.
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        commands.add(new WifiQuitCommand((byte) 0));
        // This constructor takes the gateway before the subnet mask, the reverse of this method's
        // parameter order.
        commands.add(new WifiStaticIpCommand((byte) 0, ip, gateway, subnetmask));
        // The DHCP overload sends true at this step and skips the static-address command, giving
        // three commands instead of four.
        commands.add(new DhcpCommand((byte) 0, false));
        commands.add(new WifiJoinCommand((byte) 0, ssid, pwd));
        // Success is reported through `onSetStaticWifiSettingsDone`, which emits the same
        // SET_WIFI_SETTINGS name as the DHCP overload's listener.
        commands.getLast().addSuccessListener(this::onSetStaticWifiSettingsDone);
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commands);
        sendCommandList(commands);
    }

    /**
     * DHCP setup. It follows the same order as the static version, but turns DHCP on and sends no
     * static address. Success is reported through onSetWifiSettingsDone as SET_WIFI_SETTINGS.
     */
    public void setWifiSettings(String ssid, String pwd) {
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        commands.add(new WifiQuitCommand((byte) 0));
        commands.add(new DhcpCommand((byte) 0, true));
        commands.add(new WifiJoinCommand((byte) 0, ssid, pwd));
        commands.getLast().addSuccessListener(this::onSetWifiSettingsDone);
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commands);
        sendCommandList(commands);
    }

    private void onSetStaticWifiSettingsDone(Object result) {
        onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }
    private void onNewSearchingTagConditionDone(Void result) {
        onGeneralSuccess(Command.NEW_SEARCHING_TAG_CONDITION.name());
    }

    private void onAppendSearchingTagConditionDone(Void result) {
        onGeneralSuccess(Command.APPEND_SEARCHING_TAG_CONDITION.name());
    }

    private void onSetInventoryOptionDone(Void result) {
        onGeneralSuccess(Command.SET_INVENTORY_OPTION.name());
    }

    public void getFilter(boolean isCommandMode) {
        // Reads the encode-type filter with the same true flag `setFilter` writes with.
        // `notifyFilter` then passes only the decoded encode types to the callback.
        ResponseHandler<TagDataEncodeParam> command =
                new ReadEepromCommand<>(
                        (byte) 0, isCommandMode,
                        new TagDataEncodeParam(memory, true));
        command.addSuccessListener(this::notifyFilter);
        forwardErrors(Command.GET_FILTER.name(), command);
        send(command);
    }
    public void getTagPresentedRepeatInterval(boolean isCommandMode) {
        // The count-less `RepeatCountParam` is the read form. `setTagPresentedRepeatInterval`
        // builds it with a value to write.
        ResponseHandler<RepeatCountParam> command =
                new ReadEepromCommand<>(
                        (byte) 0, isCommandMode,
                        new RepeatCountParam(memory));
        command.addSuccessListener(this::notifyTagPresentedRepeatInterval);
        forwardErrors(Command.GET_TAG_PRESENTED_REPEAT_INTERVAL.name(), command);
        send(command);
    }
    public void getScanMode(boolean isCommandMode) {
        ResponseHandler<ScanModeParameter> command =
                new ReadEepromCommand<>((byte) 0, isCommandMode,
                        new ScanModeParameter(memory));
        command.addSuccessListener(this::notifyScanMode);
        forwardErrors(Command.GET_SCAN_MODE.name(), command);
        send(command);
    }
    private void notifyScanMode(ScanModeParameter scanMode) {
        if (callback != null) {
            callback.didGetScanMode(scanMode.getScanMode());
        }
    }

    public void setScanMode(boolean isCommandMode, ScanMode scanMode) {
        // Same build-then-send pattern as the other EEPROM setters: the deque comes from
        // `buildCommands`, and success is attached to its last command.
        Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0,
                isCommandMode, new ScanModeParameter(memory, scanMode));
        commands.getLast().addSuccessListener(this::onSetScanModeDone);
        forwardErrors(Command.SET_SCAN_MODE.name(), commands);
        sendCommandList(commands);
    }
    private void notifyTriggerType(TriggerTypeSetting trigger) {
        if (callback != null) {
            callback.didGetTriggerType(trigger.getTriggers());
        }
    }
    public void getTriggerType(boolean isCommandMode) {
        ResponseHandler<TriggerTypeSetting> command =
                new ReadEepromCommand<>((byte) 0, isCommandMode,
                        new TriggerTypeSetting(memory));
        command.addSuccessListener(this::notifyTriggerType);
        forwardErrors(Command.GET_TRIGGER.name(), command);
        send(command);
    }
    public void setTriggerType(boolean isCommandMode, Set<TriggerType> triggers) {
        // Writes the trigger set through `TriggerTypeSetting`. The matching read in
        // `getTriggerType` reports `getTriggers` back to the callback.
        Deque<ResponseHandler> commands = WriteEepromCommand.buildCommands((byte) 0,
                isCommandMode, new TriggerTypeSetting(memory, triggers));
        commands.getLast().addSuccessListener(this::onSetTriggerTypeDone);
        forwardErrors(Command.SET_TRIGGER.name(), commands);
        sendCommandList(commands);
    }
    private void onSetTriggerTypeDone(Object result) {
        onGeneralSuccess(Command.SET_TRIGGER.name());
    }

    /**
     * Package-private constructor that takes a ready `Transport`, unlike the public constructors
     * that take device info.
     */
    PWD100(Transport transport) {
        super(transport);
    }

    /**
     * Deprecated form that also needs a `Context`. The other public constructor takes only the
     * device info.
     */
    @Deprecated
    public PWD100(Context context, BaseDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    public PWD100(BaseDeviceInfo deviceInfo) {
        super(deviceInfo);
    }
}
