/*
 * Drives one reader model by turning public requests into command objects, attaching success and
 * failure listeners to them, and handing them to the inherited send, sendCommand or
 * sendCommandList calls. Replies come back through the private on* and acknowledge* listeners,
 * which pass decoded values to the shared callback or report success by Command name. The report*
 * and forward* listeners turn failures into onGeneralError under the matching name. Stored
 * settings are read and written as EEPROM commands built over this.memory, together with the
 * supported-value sets declared at the top. The cached deviceInformation chooses between the
 * GWCOMM command family and the other one for the BLE name, remote host, Wi-Fi MAC and Wi-Fi
 * settings requests.
 */
package com.dradador;

import app.device.param.ActiveModeFilterSetting;
import app.device.param.ActiveModeSetting;
import app.device.param.BarcodeFormatParam;
import app.device.param.BuzzerModeSetting;
import app.device.param.KeyboardSimulationParam;
import app.device.param.PostDataDelimiterParam;
import app.device.param.RepeatCountMaxParam;
import app.device.param.TagDataEncodeParam;
import app.device.param.TagEventSetting;
import app.device.param.TagMemoryParam;
import app.reader.command.ActiveModeCommand;
import app.reader.command.ApConnectCommand;
import app.reader.command.BuzzerCommand;
import app.reader.command.DeviceDataCommand;
import app.reader.command.GetDeviceDataCommand;
import app.reader.command.DhcpCommand;
import app.reader.command.ExtraCommand;
import app.reader.command.GatewayNameCommand;
import app.reader.command.GetDeviceInfoCommand;
import app.reader.command.GetMacAddressCommand;
import app.reader.command.GetRemoteServerCommand;
import app.reader.command.GetVersionCommand;
import app.reader.command.GetWifiMacCommand;
import app.reader.command.NetworkSetCommand;
import app.reader.command.ReadEepromCommand;
import app.reader.command.ReadTagCommand;
import app.reader.command.ServerAddressCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.SetWorkModeCommand;
import app.reader.command.WifiJoinCommand;
import app.reader.command.WifiQuitCommand;
import app.reader.command.WifiStaticIpCommand;
import app.reader.command.WriteEepromCommand;
import app.reader.command.WriteTagCommand;
import app.transport.ResponseHandler;
import com.dradador.transport.BleConnection;
import com.dradador.transport.Transport;
import protocol.BuzzerMode;
import protocol.ErrorCode;
import protocol.command.EepromCommand;
import protocol.command.FirmwareVersionCommand;
import reader.message.CsvField;
import reader.message.PasswordCommand;
import reader.message.transport.RemoteHostConfig;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BarcodeFormat;
import com.dradador.parameters.BuzzerAction;
import com.dradador.parameters.BuzzerOperationMode;
import com.dradador.parameters.DeviceInformation;
import com.dradador.parameters.KeyboardSimulation;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.PostDataDelimiter;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.TagMemory;
import com.dradador.parameters.b2e.BaseTagData;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.event.TagPresentedEventEx;
import com.util.exceptions.ErrorParameterException;
import com.util.tools.GLog;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Set;

/**
 * The four EnumSets below are passed, next to the requested value, into the parameter and command
 * constructors that take them. The getter and the setter for the same setting receive the same
 * set.
 */
public class TS100 extends UHFDevice {

    // Reader Parameters.
    private final static EnumSet<KeyboardSimulation> SUPPORTED_KEYBOARD_SIMULATIONS = EnumSet.of(
            KeyboardSimulation.BLE_KEYBOARD, KeyboardSimulation.HID_KEYBOARD, KeyboardSimulation.DISABLE
    );
    /**
     * Shared by getOutputInterfaces and setOutputInterfaces, so the read and the write of the
     * output configuration build KeyboardSimulationParam from the same pair of sets.
     */
    private final static EnumSet<OutputInterface> SUPPORTED_OUTPUT_INTERFACES = EnumSet.of(
            OutputInterface.HID_N_VCOM, OutputInterface.BLE, OutputInterface.TCP_CLIENT, OutputInterface.TCP_SERVER
    );
    /**
     * Used in two places: getInventoryActiveMode wraps it in ActiveModeFilterSetting, and
     * setInventoryActiveMode gives it to SetActiveModeCommand next to the requested mode.
     */
    private final static EnumSet<ActiveMode> SUPPORTED_ACTIVE_MODES = EnumSet.of(
            ActiveMode.READ, ActiveMode.COMMAND, ActiveMode.TAG_ANALYSIS, ActiveMode.CUSTOMIZED_READ, ActiveMode.DEACTIVATE,
            ActiveMode.REACTIVATE, ActiveMode.DEACTIVATE_USER_BANK, ActiveMode.REACTIVATE_USER_BANK
    );
    /**
     * Handed to TagEventSetting by both getEventType and setEventType, so reading and writing the
     * event type use the same two allowed types.
     */
    private final static EnumSet<BaseTagEvent.EventType> SUPPORTED_EVENT_TYPES = EnumSet.of(
            BaseTagEvent.EventType.TAG_PRESENTED_EVENT, BaseTagEvent.EventType.TAG_PRESENTED_EVENT_EX
    );

    /**
     * Log tag for GLog and Log. The cache field after it starts as TS100 rather than null. Its
     * null checks therefore request device information only after onDeviceInformation has stored a
     * null reply.
     */
    private final static String TAG = "TS100";
    // Cache Parameters.
    private DeviceInformation deviceInformation = DeviceInformation.TS100;

    /**
     * Package-private, so only code in com.dradador can build this reader directly over an
     * existing Transport.
     */
    TS100(Transport transport) {
        super(transport);
    }

    public TS100(BaseDeviceInfo baseDeviceInfo) {
        super(baseDeviceInfo);
    }

    @Deprecated
    public TS100(Context context, BaseDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    /**
     * Builds a reader for a USB-attached device. The Context and UsbDevice both go to the
     * superclass.
     */
    public TS100(Context context, UsbDevice usbDevice) {
        super(context, usbDevice);
    }

    /**
     * Sends one BuzzerCommand in BUZZER mode with the given action. Success reports CONTROL_BUZZER
     * through onControlBuzzerDone, and failure goes to reportControlBuzzerError. The leading byte
     * 0 is passed in the same position by most commands this class builds.
     */
    public void controlBuzzer(BuzzerAction buzzerAction) {
        ResponseHandler<Void> responseHandler = new BuzzerCommand((byte) 0, BuzzerMode.BUZZER, buzzerAction);
        responseHandler.addSuccessListener(this::onControlBuzzerDone);
        // -- Failure: -- //
        responseHandler.addFailureListener(this::reportControlBuzzerError);
        send(responseHandler);
    }

    /**
     * Reads the barcode format through a BarcodeFormatParam over this.memory, with isSave passed
     * straight to ReadEepromCommand. onBarcodeReadFormat gives the decoded param's getFormat() to
     * the callback. A failure is reported as GET_BARCODE_READ_FORMAT.
     */
    public void getBarcodeReadFormat(boolean isSave) {
        ResponseHandler<BarcodeFormatParam> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new BarcodeFormatParam(this.memory)
        );
        responseHandler.addSuccessListener(this::onBarcodeReadFormat);
        // -- Failure: -- //
        responseHandler.addFailureListener(this::reportGetBarcodeReadFormatError);
        send(responseHandler);
    }

    /**
     * Works only over BLE. On any other transport it logs a warning and returns without sending
     * anything and without calling the callback. Otherwise the cached device kind picks the
     * request: GWCOMM asks GetVersionCommand and reads text out of a CsvField, and other kinds
     * send an EepromCommand with selector '2' through sendCommand.
     */
    public void getBleDeviceName() {
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType() + " interface!This command is only supported through BLE interface");
            return;
        }
        // deviceInformation starts as TS100, so this extra request is sent only if a null reply
        // was cached earlier. The check on the next line then reads whatever value the field holds
        // at that moment.
        if (deviceInformation == null) {
            getDeviceInformation();
        }
        // The GWCOMM reply type is CsvField, so the method reference resolves to the CsvField
        // overload of onBleDeviceName, which passes getText() on.
        if (deviceInformation == DeviceInformation.GWCOMM) {
            ResponseHandler<CsvField> responseHandler = new GetVersionCommand((byte) 0);
            responseHandler.addSuccessListener(this::onBleDeviceName);
            forwardErrors(Command.GET_BLE_DEVICE_NAME.name(), responseHandler);
            send(responseHandler);
        } else {
            // -- For Non-GWComm Commands: -- //
            ResponseHandler<String> responseHandler = new EepromCommand(Character.valueOf('2'));
            // Here the handler's type is String, so the String overload of onBleDeviceName is
            // chosen. Both overloads end in didGetBleDeviceName.
            responseHandler.addSuccessListener(this::onBleDeviceName);
            forwardErrors(Command.GET_BLE_DEVICE_NAME.name(), responseHandler);
            // sendCommand takes WRITE_UUID as a string in addition to the handler. In this class
            // it is used only for EepromCommand and FirmwareVersionCommand. All other requests go
            // through send or sendCommandList.
            sendCommand(responseHandler, WRITE_UUID.toString());
        }
    }

    /**
     * Has the same BLE-only guard as getBleDeviceName but does no device-kind check.
     * FirmwareVersionCommand goes out through sendCommand for every device kind, and its string
     * reply reaches didGetBleFirmwareVersion.
     */
    public void getBleRomVersion() {
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType() + " interface! It is only supported through BLE interface");
            return;
        }
        ResponseHandler<String> responseHandler = new FirmwareVersionCommand();
        responseHandler.addSuccessListener(this::onBleFirmwareVersion);
        forwardErrors(Command.GET_BLE_FIRMWARE_VERSION.name(), responseHandler);
        sendCommand(responseHandler, WRITE_UUID.toString());
    }

    /**
     * Reads the buzzer mode through BuzzerModeSetting and reports its getMode(). Unlike the
     * barcode getter, failures go to the inherited forwardErrors under GET_BUZZER_OPERATION_MODE
     * rather than to a dedicated report method.
     */
    public void getBuzzerOperationMode(boolean isSave) {
        ResponseHandler<BuzzerModeSetting> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new BuzzerModeSetting(this.memory)
        );
        responseHandler.addSuccessListener(this::onBuzzerOperationMode);
        // -- Failure: -- //
        forwardErrors(Command.GET_BUZZER_OPERATION_MODE.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Requests the device kind. onDeviceInformation caches the reply, which later chooses the
     * GWCOMM or the other command family in several methods, and then tells the callback.
     */
    public void getDeviceInformation() {
        ResponseHandler<DeviceInformation> responseHandler = new GetDeviceInfoCommand((byte) 0);
        responseHandler.addSuccessListener(this::onDeviceInformation);
        // -- Failure: -- //
        forwardErrors(Command.GET_DEVICE_INFORMATION.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Stores the reply before calling back, so a callback that issues a device-dependent request
     * already sees the new kind. A null reply is stored as well, which makes the next
     * device-dependent call send another information request.
     */
    private void onDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
        Log.d(TAG, "getDeviceInformation: " + this.deviceInformation);
        // Callback
        if (callback != null) {
            callback.didGetDeviceInformation(deviceInformation);
        }
    }

    /**
     * Builds TagEventSetting with the supported event types and a false flag, the same flag
     * setEventType passes when writing. onEventType reports getEvent() from the decoded setting.
     */
    public void getEventType(boolean isSave) {
        ResponseHandler<TagEventSetting> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new TagEventSetting(this.memory, SUPPORTED_EVENT_TYPES, false)
        );
        responseHandler.addSuccessListener(this::onEventType);
        // -- Failure: -- //
        forwardErrors(Command.GET_EVENT_TYPE.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Reads the tag data encode types through TagDataEncodeParam with its flag set to true. A
     * failure is reported as GET_FILTER, and onFilter passes getEncodeTypes() to the callback.
     */
    public void getFilter(boolean isSave) {
        ResponseHandler<TagDataEncodeParam> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new TagDataEncodeParam(this.memory, true)
        );
        responseHandler.addSuccessListener(this::onFilter);
        // -- Failure: -- //
        responseHandler.addFailureListener(this::reportGetFilterError);
        send(responseHandler);
    }

    /**
     * Reads the inventory active mode through ActiveModeFilterSetting, which is given
     * SUPPORTED_ACTIVE_MODES. onInventoryActiveMode reports getMode(), and failures go to
     * reportGetInventoryActiveModeError.
     */
    public void getInventoryActiveMode(boolean isSave) {
        ResponseHandler<ActiveModeFilterSetting> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new ActiveModeFilterSetting(this.memory, SUPPORTED_ACTIVE_MODES)
        );
        responseHandler.addSuccessListener(this::onInventoryActiveMode);
        // -- Failure: -- //
        responseHandler.addFailureListener(this::reportGetInventoryActiveModeError);
        send(responseHandler);
    }

    /**
     * One EEPROM read yields both the keyboard simulation and the output interface set.
     * onOutputInterfaces splits the decoded config into the two callback arguments.
     */
    public void getOutputInterfaces(boolean isSave) {
        ResponseHandler<KeyboardSimulationParam> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new KeyboardSimulationParam(this.memory, SUPPORTED_KEYBOARD_SIMULATIONS, SUPPORTED_OUTPUT_INTERFACES)
        );
        responseHandler.addSuccessListener(this::onOutputInterfaces);
        // -- Failure: -- //
        forwardErrors(Command.GET_OUTPUT_INTERFACES.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Reads the delimiter set through PostDataDelimiterParam and reports getDelimiters(). Failures
     * are forwarded under GET_POST_DATA_DELIMITER.
     */
    public void getPostDataDelimiter(boolean isSave) {
        ResponseHandler<PostDataDelimiterParam> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new PostDataDelimiterParam(this.memory)
        );
        responseHandler.addSuccessListener(this::onPostDataDelimiter);
        // -- Failure: -- //
        forwardErrors(Command.GET_POST_DATA_DELIMITER.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Both branches report failures under GET_REMOTE_HOST and end in didGetRemoteHost with a
     * timeout and a socket address. Callers therefore get one result shape whichever device kind
     * is cached.
     */
    public void getRemoteHost() {
        if (deviceInformation == null) {
            this.getDeviceInformation();
        }
        if (deviceInformation == DeviceInformation.GWCOMM) {
            ResponseHandler<RemoteHostConfig.AddressParam> responseHandler = new GetRemoteServerCommand((byte) 0);
            responseHandler.addSuccessListener(this::onRemoteHostAddress);
            // -- Failure: -- //
            forwardErrors(Command.GET_REMOTE_HOST.name(), responseHandler);
            send(responseHandler);
        } else {
            // The non-GWCOMM reply is a whole RemoteHostConfig, unpacked in onRemoteHostConfig. The
            // GWCOMM reply carries only the address part.
            ResponseHandler<RemoteHostConfig> responseHandler = new GetDeviceDataCommand<>((byte) 0, new RemoteHostConfig());
            responseHandler.addSuccessListener(this::onRemoteHostConfig);
            // -- Failure: -- //
            forwardErrors(Command.GET_REMOTE_HOST.name(), responseHandler);
            send(responseHandler);
        }
    }

    /**
     * Reads the selected tag memories through a TagMemoryParam built with a false flag, the same
     * flag the write side uses. The decoded getMemories() set goes to the callback.
     */
    public void getTagMemorySelection(boolean isSave) {
        ResponseHandler<TagMemoryParam> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new TagMemoryParam(this.memory, false)
        );
        responseHandler.addSuccessListener(this::onTagMemorySelection);
        // -- Failure: -- //
        responseHandler.addFailureListener(this::reportGetTagMemorySelectionError);
        send(responseHandler);
    }

    /**
     * Reads through RepeatCountMaxParam and reports its getCount() to
     * didGetTagPresentedRepeatInterval. Failures are reported as
     * GET_TAG_PRESENTED_REPEAT_INTERVAL.
     */
    public void getTagPresentedRepeatInterval(boolean isSave) {
        ResponseHandler<RepeatCountMaxParam> responseHandler = new ReadEepromCommand<>(
                (byte) 0, isSave, new RepeatCountMaxParam(this.memory)
        );
        responseHandler.addSuccessListener(this::onTagPresentedRepeatInterval);
        // -- Failure: -- //
        responseHandler.addFailureListener(this::reportGetTagPresentedRepeatIntervalError);
        send(responseHandler);
    }

    /**
     * Chooses GetMacAddressCommand for GWCOMM and GetWifiMacCommand otherwise. Both reply with a
     * String, so one handler variable, one success listener and one error name serve both
     * branches.
     */
    public void getWiFiMacAddress() {
        if (deviceInformation == null) {
            this.getDeviceInformation();
        }
        ResponseHandler<String> responseHandler;
        if (deviceInformation == DeviceInformation.GWCOMM) {
            responseHandler = new GetMacAddressCommand((byte) 0);
        } else {
            responseHandler = new GetWifiMacCommand((byte) 0);
        }
        responseHandler.addSuccessListener(this::onWifiMacAddress);
        // -- Failure: -- //
        forwardErrors(Command.GET_WIFI_MAC_ADDRESS.name(), responseHandler);
        send(responseHandler);
    }

    /**
     * Wraps the password in a PasswordCommand with an empty payload. If building that or the
     * ReadTagCommand throws ErrorParameterException, nothing is sent and the message goes to
     * onGeneralError under READ_TAG_EX.
     */
    public void readTagEx(String password) {
        try {
            PasswordCommand command = new PasswordCommand(password, new PasswordCommand.EmptyPayload());
            ResponseHandler<BaseTagData> responseHandler = new ReadTagCommand((byte) 0, command);
            responseHandler.addSuccessListener(this::onTagRead);
            // -- Failure: -- //
            responseHandler.addFailureListener(this::reportReadTagExError);
            send(responseHandler);
        } catch (ErrorParameterException exception) {
            onGeneralError(Command.READ_TAG_EX.name(), exception.getMessage());
        }
    }

    /**
     * Queues one EEPROM read followed by the writes from WriteEepromCommand.buildCommands, which
     * can be more than one command. Every queued step gets the same failure listener, so a failure
     * at any step reports SET_BARCODE_READ_FORMAT. Success is attached only to the last write.
     */
    public void setBarcodeReadFormat(boolean isSave, BarcodeFormat barcodeFormat) {
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        // The stored byte is read first, so the write keeps its upper bits.
        commands.add(new ReadEepromCommand<>((byte) 0, isSave, new BarcodeFormatParam(this.memory)));
        commands.addAll(WriteEepromCommand.buildCommands(
                (byte) 0, isSave, new BarcodeFormatParam(this.memory, barcodeFormat)
        ));
        for (ResponseHandler cmd : commands) {
            cmd.addFailureListener(this::forwardSetBarcodeReadFormatError);
        }
        // The deque always holds at least the read, so getLast() here cannot hit an empty deque.
        // When buildCommands adds writes, getLast() is the final write.
        commands.getLast().addSuccessListener(this::onSetBarcodeReadFormatDone);
        sendCommandList(commands);
    }

    /**
     * Checks run in a fixed order: the device-information refresh, the name length, the BLE-only
     * guard, and then the device-kind branch. A null name throws NullPointerException at length(),
     * after any refresh request has already been sent.
     */
    public void setBleDeviceName(String bleDeviceName) {
        if (deviceInformation == null) {
            this.getDeviceInformation();
        }
        int inputLen = bleDeviceName.length();
        // Accepts names of 1 to 7 characters. For example, "Dock" (4) passes, while "" (0) and
        // "Gateway1" (8) are rejected with ERR_PARAM's message.
        if (inputLen == 0 || inputLen > 7) {
            callback.didGeneralError(Command.SET_BLE_DEVICE_NAME.name(), ErrorCode.ERR_PARAM.getMessage());
            GLog.w(TAG, "The length of the device name should not longer than 7 or equals 0.");
            return;
        }
        // Because the length check comes first, a bad name on a non-BLE transport still reports
        // ERR_PARAM, while a valid one there only logs a warning.
        if (!getCommunicationType().equals(CommunicationType.BLE)) {
            GLog.w(TAG, "The command is not supported through " + getCommunicationType() + " interface! It is only supported through BLE interface");
            return;
        }
        // The GWCOMM branch sends GatewayNameCommand. Its lambda keeps bleDeviceName, so
        // acknowledgeBleDeviceName can set the connection's name once the command succeeds.
        if (deviceInformation == DeviceInformation.GWCOMM) {
            ResponseHandler<Void> responseHandler = new GatewayNameCommand((byte) 0, bleDeviceName);
            responseHandler.addSuccessListener(o -> this.acknowledgeBleDeviceName(bleDeviceName, o));
            // -- Failure: -- //
            forwardErrors(Command.SET_BLE_DEVICE_NAME.name(), responseHandler);
            send(responseHandler);
        } else {
            // Uses the same '2' selector as the read in getBleDeviceName, with the new name as a
            // second argument. Its String reply goes to applyBleDeviceName together with the
            // requested name.
            ResponseHandler<String> responseHandler = new EepromCommand(Character.valueOf('2'), bleDeviceName);
            responseHandler.addSuccessListener(gatewayName -> this.applyBleDeviceName(bleDeviceName, gatewayName));
            // -- Failure: -- //
            forwardErrors(Command.SET_BLE_DEVICE_NAME.name(), responseHandler);
            sendCommand(responseHandler, WRITE_UUID.toString());
        }
    }

    /**
     * A write with no read before it. forwardErrors gets the whole deque rather than a single
     * handler, and only the last command reports success.
     */
    public void setBuzzerOperationMode(boolean isSave, BuzzerOperationMode buzzerOperationMode) {
        Deque<WriteEepromCommand> commands = WriteEepromCommand.buildCommands(
                (byte) 0, isSave, new BuzzerModeSetting(this.memory, buzzerOperationMode)
        );
        // Deque.getLast() throws NoSuchElementException on an empty deque, so this relies on
        // buildCommands returning at least one command.
        commands.getLast().addSuccessListener(this::onSetBuzzerOperationModeDone);
        forwardErrors(Command.SET_BUZZER_OPERATION_MODE.name(), commands);
        sendCommandList(commands);
    }

    /**
     * Generic over the BaseTagEvent subtype, so any event setting can be passed as it is. If
     * building TagEventSetting or the writes throws ErrorParameterException, nothing is sent and
     * its message goes to callback.didGeneralError.
     */
    public <T extends BaseTagEvent> void setEventType(boolean isSave, T eventSetting) {
        try {
            Deque<WriteEepromCommand> commands = WriteEepromCommand.buildCommands(
                    (byte) 0,
                    isSave,
                    new TagEventSetting(this.memory, SUPPORTED_EVENT_TYPES, eventSetting, false)
            );
            commands.getLast().addSuccessListener(this::onSetEventTypeDone);
            forwardErrors(Command.SET_EVENT_TYPE.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException exception) {
            callback.didGeneralError(Command.SET_EVENT_TYPE.name(), exception.getMessage());
        }
    }

    /**
     * On a rejected encode type set, the stack trace is printed and the callback receives
     * ERR_PARAM's message rather than the exception's own text.
     */
    public void setFilter(boolean isSave, Set<TagDataEncodeType> filterValue) {
        try {
            Deque<WriteEepromCommand> commands = WriteEepromCommand.buildCommands(
                    (byte) 0, isSave, new TagDataEncodeParam(this.memory, filterValue, false)
            );
            commands.getLast().addSuccessListener(this::onSetFilterDone);
            forwardErrors(Command.SET_FILTER.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException exception) {
            exception.printStackTrace();
            callback.didGeneralError(Command.SET_FILTER.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    /**
     * The number of commands depends on isSave. With isSave false, an EEPROM write of the mode
     * with isSave false goes first and SetActiveModeCommand second, two commands in all. With
     * isSave true, only SetActiveModeCommand is queued.
     */
    public void setInventoryActiveMode(boolean isSave, ActiveMode activeMode) {
        try {
            Deque<ResponseHandler> commands = new ArrayDeque<>();
            if (!isSave) {
                commands.add(new WriteEepromCommand<>((byte) 0, false, new ActiveModeSetting(this.memory, activeMode)));
            }
            commands.add(new SetActiveModeCommand((byte) 0, SUPPORTED_ACTIVE_MODES, activeMode));
            forwardErrors(Command.SET_INVENTORY_ACTIVE_MODE.name(), commands);
            // Success is attached to the last command only, so one call reports success at most
            // once. Unlike the other setters, forwardErrors is called before this listener is
            // added.
            commands.getLast().addSuccessListener(this::onSetInventoryActiveModeDone);
            sendCommandList(commands);
        } catch (ErrorParameterException exception) {
            onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), exception.getMessage());
        }
    }

    /**
     * Both supported sets go into KeyboardSimulationParam alongside the requested simulation and
     * interfaces, as in getOutputInterfaces. An ErrorParameterException stops the call before
     * sending, and its message reaches callback.didGeneralError.
     */
    public void setOutputInterfaces(boolean isSave, KeyboardSimulation keyboardSimulation, Set<OutputInterface> outputInterfaces) {
        try {
            Deque<WriteEepromCommand> commands = WriteEepromCommand.buildCommands(
                    (byte) 0,
                    isSave,
                    new KeyboardSimulationParam(this.memory, SUPPORTED_KEYBOARD_SIMULATIONS, SUPPORTED_OUTPUT_INTERFACES, keyboardSimulation, outputInterfaces)
            );
            commands.getLast().addSuccessListener(this::onSetOutputInterfacesDone);
            forwardErrors(Command.SET_OUTPUT_INTERFACES.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException exception) {
            callback.didGeneralError(Command.SET_OUTPUT_INTERFACES.name(), exception.getMessage());
        }
    }

    /**
     * Queues one EEPROM read ahead of the delimiter writes. Every step shares one failure listener
     * reporting SET_POST_DATA_DELIMITER, and success sits on the last command.
     */
    public void setPostDataDelimiter(boolean isSave, Set<PostDataDelimiter> postDataDelimiters) {
        PostDataDelimiterParam postDataDelimiterParam = new PostDataDelimiterParam(this.memory, postDataDelimiters);
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        commands.add(new ReadEepromCommand<>((byte) 0, isSave, new TagMemoryParam(this.memory, false)));
        commands.addAll(WriteEepromCommand.buildCommands((byte) 0, isSave, postDataDelimiterParam));
        for (ResponseHandler cmd : commands) {
            cmd.addFailureListener(this::forwardSetPostDataDelimiterError);
        }
        commands.getLast().addSuccessListener(this::onSetPostDataDelimiterDone);
        sendCommandList(commands);
    }

    /**
     * GWCOMM sends ServerAddressCommand with the timeout and address directly. Other kinds wrap
     * both in RemoteHostConfig for DeviceDataCommand, and only that branch catches
     * ErrorParameterException. Each branch has its own success listener, but both report
     * SET_REMOTE_HOST.
     */
    public void setRemoteHost(int timeout, InetSocketAddress socketAddress) {
        if (deviceInformation == null) {
            this.getDeviceInformation();
        }
        if (deviceInformation == DeviceInformation.GWCOMM) {
            ResponseHandler<Void> responseHandler = new ServerAddressCommand((byte) 0, timeout, socketAddress);
            responseHandler.addSuccessListener(this::onSetRemoteHostDone);
            // -- Failure: -- //
            forwardErrors(Command.SET_REMOTE_HOST.name(), responseHandler);
            send(responseHandler);
        } else {
            try {
                ResponseHandler<Void> responseHandler = new DeviceDataCommand((byte) 0, new RemoteHostConfig(timeout, socketAddress));
                responseHandler.addSuccessListener(this::onSetRemoteHostCompleted);
                // -- Failure: -- //
                forwardErrors(Command.SET_REMOTE_HOST.name(), responseHandler);
                send(responseHandler);
            } catch (ErrorParameterException exception) {
                callback.didGeneralError(Command.SET_REMOTE_HOST.name(), exception.getMessage());
            }
        }
    }

    /**
     * Builds the write parameter first, so if TagMemoryParam rejects the set, the exception fires
     * before anything is queued. Its message then goes to onGeneralError. After that, a read of
     * the stored TagMemoryParam precedes the writes, all sharing one failure listener.
     */
    public void setTagMemorySelection(boolean isSave, Set<TagMemory> tagMemories) {
        try {
            TagMemoryParam tagMemoryParam = new TagMemoryParam(this.memory, tagMemories, false);
            Deque<ResponseHandler> commands = new ArrayDeque<>();
            commands.add(new ReadEepromCommand<>((byte) 0, isSave, new TagMemoryParam(this.memory, false)));
            commands.addAll(WriteEepromCommand.buildCommands((byte) 0, isSave, tagMemoryParam));
            for (ResponseHandler cmd : commands) {
                cmd.addFailureListener(this::forwardSetTagMemorySelectionError);
            }
            commands.getLast().addSuccessListener(this::onSetTagMemorySelectionDone);
            sendCommandList(commands);
        } catch (ErrorParameterException exception) {
            onGeneralError(Command.SET_TAG_MEMORY_SELECTION.name(), exception.getMessage());
        }
    }

    /**
     * Writes only, with the failure listener attached to every command and success on the last. A
     * value RepeatCountMaxParam rejects raises ErrorParameterException before sending, and it is
     * reported through onGeneralError.
     */
    public void setTagPresentedRepeatInterval(boolean isSave, int value) {
        try {
            Deque<WriteEepromCommand> commands = WriteEepromCommand.buildCommands(
                    (byte) 0, isSave, new RepeatCountMaxParam(this.memory, value)
            );
            for (WriteEepromCommand cmd : commands) {
                cmd.addFailureListener(this::forwardSetTagPresentedRepeatIntervalError);
            }
            commands.getLast().addSuccessListener(this::onSetTagPresentedRepeatIntervalDone);
            sendCommandList(commands);
        } catch (ErrorParameterException exception) {
            onGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), exception.getMessage());
        }
    }

    /**
     * DHCP variant. GWCOMM sends SetWorkModeCommand(true) and then ApConnectCommand. Other kinds
     * send WifiQuitCommand, DhcpCommand(true) and then WifiJoinCommand. The connect or join
     * command is last and carries the success listener.
     */
    public void setWifiSettings(String ssid, String password) {
        if (deviceInformation == null) {
            this.getDeviceInformation();
        }
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        // The last command is cast to ExtraCommand<Void> before the listener is attached. Both
        // ApConnectCommand and WifiJoinCommand must be ExtraCommand subtypes, or the cast throws
        // ClassCastException.
        if (deviceInformation == DeviceInformation.GWCOMM) {
            commands.add(new SetWorkModeCommand((byte) 0, true));
            commands.add(new ApConnectCommand((byte) 0, ssid, password));
        } else {
            commands.add(new WifiQuitCommand((byte) 0));
            commands.add(new DhcpCommand((byte) 0, true));
            commands.add(new WifiJoinCommand((byte) 0, ssid, password));
        }
        ((ExtraCommand<Void>) commands.getLast()).addSuccessListener(this::onSetWifiSettingsDone);
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commands);
        sendCommandList(commands);
    }

    /**
     * Static-IP variant. GWCOMM sets the network, then SetWorkModeCommand(false), then connects.
     * Other kinds quit, set the static address, send DhcpCommand(false) and then join. The work
     * mode and DHCP flags are the reverse of the DHCP overload: true there, false here.
     */
    public void setWifiSettings(String ssid, String password, String ip, String netmask, String gateway) {
        if (deviceInformation == null) {
            this.getDeviceInformation();
        }
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        if (deviceInformation == DeviceInformation.GWCOMM) {
            // NetworkSetCommand takes the netmask before the gateway, while WifiStaticIpCommand
            // below takes the gateway before the netmask. Swapping them here would put the gateway
            // in the netmask argument.
            commands.add(new NetworkSetCommand((byte) 0, ip, netmask, gateway, "", ""));
            commands.add(new SetWorkModeCommand((byte) 0, false));
            commands.add(new ApConnectCommand((byte) 0, ssid, password));
        } else {
            commands.add(new WifiQuitCommand((byte) 0));
            commands.add(new WifiStaticIpCommand((byte) 0, ip, gateway, netmask));
            commands.add(new DhcpCommand((byte) 0, false));
            commands.add(new WifiJoinCommand((byte) 0, ssid, password));
        }
        // acknowledgeWifiSettings reports the same SET_WIFI_SETTINGS name as onSetWifiSettingsDone
        // in the DHCP overload.
        commands.getLast().addSuccessListener(this::acknowledgeWifiSettings);
        forwardErrors(Command.SET_WIFI_SETTINGS.name(), commands);
        sendCommandList(commands);
    }

    /**
     * Writes the requested encode types to EEPROM with isSave true, then starts READ mode with a
     * TagPresentedEventEx event. Success is reported once the start command completes. A rejected
     * encode set stops the call before sending and goes to onGeneralError.
     */
    public void startInventoryEx(Set<TagDataEncodeType> tagDataEncodeTypes) {
        try {
            Deque<ResponseHandler> commands = new ArrayDeque<>();
            commands.add(new WriteEepromCommand<>((byte) 0, true, new TagDataEncodeParam(this.memory, tagDataEncodeTypes, false)));
            commands.add(new ActiveModeCommand((byte) 0, ActiveMode.READ, new TagPresentedEventEx()));
            commands.getLast().addSuccessListener(this::acknowledgeStartInventoryEx);
            forwardErrors(Command.START_INVENTORY_EX.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException exception) {
            onGeneralError(Command.START_INVENTORY_EX.name(), exception.getMessage());
        }
    }

    /**
     * Sends one WriteTagCommand carrying the password and the tag data. Success reports
     * WRITE_TAG_EX, and a parameter error raised while building the command is reported under the
     * same name without sending.
     */
    public void writeTagEx(String password, BaseTagData baseTagData) {
        try {
            PasswordCommand command = new PasswordCommand(password, new PasswordCommand.EmptyPayload());
            ResponseHandler<Void> responseHandler = new WriteTagCommand((byte) 0, command, baseTagData);
            responseHandler.addSuccessListener(this::acknowledgeWriteTagEx);
            // -- Failure: -- //
            responseHandler.addFailureListener(this::reportWriteTagExError);
            send(responseHandler);
        } catch (ErrorParameterException exception) {
            onGeneralError(Command.WRITE_TAG_EX.name(), exception.getMessage());
        }
    }

    /**
     * Same as the password overload, but PasswordCommand receives null as the password. Its own
     * listeners report under the same WRITE_TAG_EX name.
     */
    public void writeTagEx(BaseTagData baseTagData) {
        try {
            PasswordCommand command = new PasswordCommand(null, new PasswordCommand.EmptyPayload());
            ResponseHandler<Void> responseHandler = new WriteTagCommand((byte) 0, command, baseTagData);
            responseHandler.addSuccessListener(this::acknowledgeWriteTagEx2);
            // -- Failure: -- //
            responseHandler.addFailureListener(this::reportWriteTagExFailure);
            send(responseHandler);
        } catch (ErrorParameterException exception) {
            onGeneralError(Command.WRITE_TAG_EX.name(), exception.getMessage());
        }
    }

    /**
     * Same as readTagEx(String) with a null password. An ErrorParameterException here goes
     * straight to callback.didGeneralError instead of onGeneralError.
     */
    public void readTagEx() {
        try {
            PasswordCommand command = new PasswordCommand(null, new PasswordCommand.EmptyPayload());
            ResponseHandler<BaseTagData> responseHandler = new ReadTagCommand((byte) 0, command);
            responseHandler.addSuccessListener(this::onTagRead2);
            // -- Failure: -- //
            responseHandler.addFailureListener(this::reportReadTagExFailure);
            send(responseHandler);
        } catch (ErrorParameterException exception) {
            callback.didGeneralError(Command.READ_TAG_EX.name(), exception.getMessage());
        }
    }

    /*
    * =========================
    *
    * Device Private Functions
    *
    * =========================
    * */
    private void applyBleDeviceName(String bleDeviceName, String gatewayName) {
        // The result is the new name plus the part of the current device name after its first '-'.
        // For example, "X-1234" renamed to "Dock" gives "Dock-1234", and "X-12-34" keeps only
        // "12". The current name must contain a '-'. Otherwise split returns one element and index
        // 1 throws ArrayIndexOutOfBoundsException.
        final String newDeviceName = bleDeviceName + "-" + this.getDeviceName().split("-")[1];
        ((BleConnection) this.connection).setDeviceName(newDeviceName);
        // Reports success only after the connection's local device name has been replaced.
        this.onGeneralSuccess(Command.SET_BLE_DEVICE_NAME.name());
    }

    /*
    * =======================
    *
    * Device Private Channels
    *
    * =======================
    * */
    private void acknowledgeBleDeviceName(String bleDeviceName, Void o) {
        ((BleConnection) this.connection).setDeviceName(bleDeviceName);
        // The GWCOMM path sets the device name to the bare new name, without the suffix that
        // applyBleDeviceName keeps.
        this.onGeneralSuccess(Command.SET_BLE_DEVICE_NAME.name());
    }

    private void onBarcodeReadFormat(BarcodeFormatParam param) {
        if (callback != null) {
            callback.didGetBarcodeReadFormat(param.getFormat());
        }
    }

    /**
     * Like most listeners placed on the last entry of a command deque, it takes an Object it does
     * not use.
     */
    private void acknowledgeStartInventoryEx(Object object) {
        this.onGeneralSuccess(Command.START_INVENTORY_EX.name());
    }

    private void onControlBuzzerDone(Void o) {
        this.onGeneralSuccess(Command.CONTROL_BUZZER.name());
    }

    private void onSetOutputInterfacesDone(Object object) {
        this.onGeneralSuccess(Command.SET_OUTPUT_INTERFACES.name());
    }

    private void onSetPostDataDelimiterDone(Object object) {
        this.onGeneralSuccess(Command.SET_POST_DATA_DELIMITER.name());
    }

    private void onBleFirmwareVersion(String firmwareVersion) {
        if (callback != null) {
            callback.didGetBleFirmwareVersion(firmwareVersion);
        }
    }

    /**
     * The two onBleDeviceName overloads differ only in reply type. This one serves the
     * EepromCommand path, and the CsvField one serves GWCOMM.
     */
    private void onBleDeviceName(String bleDeviceName) {
        if (callback != null) {
            callback.didGetBleDeviceName(bleDeviceName);
        }
    }

    private void onBleDeviceName(CsvField bleDeviceNameCsv) {
        if (callback != null) {
            callback.didGetBleDeviceName(bleDeviceNameCsv.getText());
        }
    }

    private void onEventType(TagEventSetting tagEventSetting) {
        if (callback != null) {
            callback.didGetEventType(tagEventSetting.getEvent());
        }
    }

    private void onFilter(TagDataEncodeParam tagDataEncodeParam) {
        if (callback != null) {
            callback.didGetFilter(tagDataEncodeParam.getEncodeTypes());
        }
    }

    /**
     * Serves readTagEx() without a password. onTagRead below serves the password overload, and
     * both pass the data on unchanged.
     */
    private void onTagRead2(BaseTagData baseTagData) {
        if (callback != null) {
            this.callback.didReadTagEx(baseTagData);
        }
    }

    private void onTagRead(BaseTagData baseTagData) {
        if (callback != null) {
            this.callback.didReadTagEx(baseTagData);
        }
    }

    private void onSetTagMemorySelectionDone(Object object) {
        this.onGeneralSuccess(Command.SET_TAG_MEMORY_SELECTION.name());
    }

    private void onPostDataDelimiter(PostDataDelimiterParam postDataDelimiterParam) {
        if (callback != null) {
            callback.didGetPostDataDelimiter(postDataDelimiterParam.getDelimiters());
        }
    }

    private void onWifiMacAddress(String macAddress) {
        if (callback != null) {
            callback.didGetWiFiMacAddress(macAddress);
        }
    }

    private void onSetRemoteHostDone(Void o) {
        this.onGeneralSuccess(Command.SET_REMOTE_HOST.name());
    }

    /*
     * ==========================
     *
     * Error Handler Channels
     *
     * ==========================
     * */
    private void reportControlBuzzerError(ErrorCode errorCode, String msg) {
        // The ErrorCode is ignored here and in every report* and forward* handler below. Only the
        // command name and the message reach onGeneralError.
        onGeneralError(Command.CONTROL_BUZZER.name(), msg);
    }

    private void reportGetFilterError(ErrorCode errorCode, String msg) {
        onGeneralError(Command.GET_FILTER.name(), msg);
    }

    private void reportGetBarcodeReadFormatError(ErrorCode errorCode, String msg) {
        onGeneralError(Command.GET_BARCODE_READ_FORMAT.name(), msg);
    }

    private void onSetInventoryActiveModeDone(Object object) {
        this.onGeneralSuccess(Command.SET_INVENTORY_ACTIVE_MODE.name());
    }

    private void onBuzzerOperationMode(BuzzerModeSetting buzzerModeSetting) {
        if (callback != null) {
            callback.didGetBuzzerOperationMode(buzzerModeSetting.getMode());
        }
    }

    private void reportGetTagPresentedRepeatIntervalError(ErrorCode errorCode, String msg) {
        onGeneralError(Command.GET_TAG_PRESENTED_REPEAT_INTERVAL.name(), msg);
    }

    private void onTagMemorySelection(TagMemoryParam tagMemoryParam) {
        if (callback != null) {
            callback.didGetTagMemorySelection(tagMemoryParam.getMemories());
        }
    }

    private void onOutputInterfaces(KeyboardSimulationParam param) {
        if (callback != null) {
            // getConfig holds the simulation and the interface set decoded from the same EEPROM
            // read, and they are passed as two separate callback arguments.
            KeyboardSimulationParam.KeyboardOutputConfig config = param.getConfig();
            callback.didGetOutputInterfaces(config.getSimulation(), config.getInterfaces());
        }
    }

    private void onSetBarcodeReadFormatDone(Object object) {
        this.onGeneralSuccess(Command.SET_BARCODE_READ_FORMAT.name());
    }

    /**
     * Attached to every command in setBarcodeReadFormat's queue, so the read and each write report
     * under the same name.
     */
    private void forwardSetBarcodeReadFormatError(Object object, String msg) {
        onGeneralError(Command.SET_BARCODE_READ_FORMAT.name(), msg);
    }

    private void onInventoryActiveMode(ActiveModeFilterSetting activeSetting) {
        if (callback != null) {
            callback.didGetInventoryActiveMode(activeSetting.getMode());
        }
    }

    private void reportGetInventoryActiveModeError(ErrorCode errorCode, String msg) {
        onGeneralError(Command.GET_INVENTORY_ACTIVE_MODE.name(), msg);
    }

    private void onSetBuzzerOperationModeDone(Object object) {
        this.onGeneralSuccess(Command.SET_BUZZER_OPERATION_MODE.name());
    }

    private void reportGetTagMemorySelectionError(ErrorCode errorCode, String msg) {
        onGeneralError(Command.GET_TAG_MEMORY_SELECTION.name(), msg);
    }

    /**
     * Attached to both the initial read and every write in setTagMemorySelection.
     */
    private void forwardSetTagMemorySelectionError(Object object, String msg) {
        onGeneralError(Command.SET_TAG_MEMORY_SELECTION.name(), msg);
    }

    private void onSetFilterDone(Object object) {
        this.onGeneralSuccess(Command.SET_FILTER.name());
    }

    private void forwardSetTagPresentedRepeatIntervalError(Object object, String msg) {
        onGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), msg);
    }

    private void onSetTagPresentedRepeatIntervalDone(Object object) {
        this.onGeneralSuccess(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name());
    }

    private void forwardSetPostDataDelimiterError(Object object, String msg) {
        onGeneralError(Command.SET_POST_DATA_DELIMITER.name(), msg);
    }

    private void onSetEventTypeDone(Object object) {
        this.onGeneralSuccess(Command.SET_EVENT_TYPE.name());
    }

    /**
     * Listener for the DHCP overload of setWifiSettings. acknowledgeWifiSettings below serves the
     * static-IP overload with the same result.
     */
    private void onSetWifiSettingsDone(Void o) {
        this.onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }

    private void acknowledgeWifiSettings(Object object) {
        this.onGeneralSuccess(Command.SET_WIFI_SETTINGS.name());
    }

    private void onSetRemoteHostCompleted(Void o) {
        this.onGeneralSuccess(Command.SET_REMOTE_HOST.name());
    }

    private void reportReadTagExError(ErrorCode errorCode, String msg) {
        onGeneralError(Command.READ_TAG_EX.name(), msg);
    }

    /**
     * acknowledgeWriteTagEx and acknowledgeWriteTagEx2 each serve one writeTagEx overload and
     * report the same name.
     */
    private void acknowledgeWriteTagEx(Void o) {
        this.onGeneralSuccess(Command.WRITE_TAG_EX.name());
    }

    private void reportWriteTagExError(ErrorCode errorCode, String msg) {
        onGeneralError(Command.WRITE_TAG_EX.name(), msg);
    }

    private void acknowledgeWriteTagEx2(Void o) {
        this.onGeneralSuccess(Command.WRITE_TAG_EX.name());
    }

    private void reportReadTagExFailure(ErrorCode errorCode, String msg) {
        onGeneralError(Command.READ_TAG_EX.name(), msg);
    }

    private void reportWriteTagExFailure(ErrorCode errorCode, String msg) {
        onGeneralError(Command.WRITE_TAG_EX.name(), msg);
    }

    private void onTagPresentedRepeatInterval(RepeatCountMaxParam repeatCountMaxParam) {
        if (callback != null) {
            callback.didGetTagPresentedRepeatInterval(repeatCountMaxParam.getCount());
        }
    }

    /**
     * A null param maps to a timeout of 0 and a null address, so the callback is still called
     * once.
     */
    private void onRemoteHostAddress(RemoteHostConfig.AddressParam param) {
        if (callback != null) {
            callback.didGetRemoteHost(param != null ? param.getTimeout() : 0, param != null ? param.getSocketAddress() : null);
        }
    }

    /**
     * Takes the address part out of the whole config, then applies the same 0-and-null mapping as
     * onRemoteHostAddress.
     */
    private void onRemoteHostConfig(RemoteHostConfig remoteHostConfig) {
        if (callback != null) {
            RemoteHostConfig.AddressParam param = remoteHostConfig.getAddress();
            callback.didGetRemoteHost(param != null ? param.getTimeout() : 0, param != null ? param.getSocketAddress() : null);
        }
    }
}
