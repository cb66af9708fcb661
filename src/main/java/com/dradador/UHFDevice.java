/*
 * Drives a tag reader through an asynchronous, callback-based API. The get, set, tag-access and
 * inventory methods each build one or more command objects, attach success and failure listeners
 * to them, and pass them to the base class through send, a RequestQueue or sendCommandList.
 * Replies arrive later on those listeners, which route to small private relays that call the
 * registered UHFCallback. Generic outcomes are labelled with a Command enum name. Every parameter
 * object is bound to the single ConfigMemory created in the constructor. Unsolicited reader events
 * (GPIO changes, tag reports, decoded tag data, tag removal) reach the same callback through
 * listeners registered on the EventDispatcher during construction.
 */
package com.dradador;

import protocol.ErrorCode;
import protocol.EventDispatcher;
import protocol.GpioPin;
import protocol.QueueMode;
import protocol.RegionProfile;
import protocol.ReplyFrameFactory;
import protocol.ConfigMemory;

import app.device.param.BeginQSetting;
import app.device.param.FrequencyListParam;
import app.device.param.InventoryIntervalParam;
import app.device.param.LinkFrequencyParam;
import app.device.param.ProfileIdParam;
import app.device.param.RfPowerParam;
import app.device.param.RfSensitivityParam;
import app.device.param.RxDecodeParam;
import app.device.param.SessionAndTargetParameter;
import app.device.param.TimeToRemoveSetting;
import app.reader.command.ActiveModeCommand;
import app.reader.command.GetFirmwareCommand;
import app.reader.command.KillTagCommand;
import app.reader.command.LockTagCommand;
import app.reader.command.MultiReadTagCommand;
import app.reader.command.MultiWriteTagCommand;
import app.reader.command.ReadEepromCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.WriteEepromCommand;
import reader.message.BankRange;
import reader.message.PasswordCommand;
import reader.message.TagAccessResponse;

import app.transport.ResponseHandler;
import app.transport.queue.RequestQueue;
import proto.transport.QueuedTransceiver;

import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.DecodedTagData;
import com.dradador.parameters.IONumber;
import com.dradador.parameters.IOState;
import com.dradador.parameters.LinkFrequency;
import com.dradador.parameters.LockAction;
import com.dradador.parameters.MemoryBank;
import com.dradador.parameters.RfSensitivityLevel;
import com.dradador.parameters.RxDecodeType;
import com.dradador.parameters.Session;
import com.dradador.parameters.TagInformationFormat;
import com.dradador.parameters.TagPresentedType;
import com.dradador.parameters.Target;
import com.dradador.parameters.event.TagPresentedEvent;
import com.dradador.transport.BleConnection;
import com.dradador.transport.TcpTransport;
import com.dradador.transport.Transport;
import com.dradador.transport.UsbTransport;
import com.util.exceptions.ErrorParameterException;
import com.util.tools.GLog;
import com.util.tools.GTool;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Class to provide all APIs used to
 * get, set and/or trigger modules' operation.
 */

public abstract class UHFDevice extends BaseDevice {
    private final static String TAG = "UHFDevice";
    /**
     * Six fixed UUIDs that the deprecated BLE constructor passes to setUuids in the order service,
     * write, notify, output, indicate, descriptor. WRITE_UUID alone has package visibility, so
     * other classes in this package can refer to it; the rest are used only in this class.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID INDICATE_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID OUTPUT_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Single receiver for all results and events. It stays null until setUHFCallback is called,
     * and the relays drop results while it is null. Each relay reads the field when a reply
     * arrives, not when the command is sent, so replacing the callback also redirects replies to
     * commands already in flight.
     */
    protected UHFCallback callback;
    /**
     * This is the ConfigMemory handed to every parameter object, for both reads and writes.
     */
    ConfigMemory memory;



    @Override
    public void destroy() {
        super.destroy();
    }


    /* Callback functions
     *
     */
    void onGeneralSuccess(String cmdName) {
        if (callback != null) {
            callback.didGeneralSuccess(cmdName);
        }
    }

    /**
     * Shared sink for failures. Callers pass only the message, so the ErrorCode never reaches the
     * callback, and listeners must tell failures apart by cmdName and message text.
     */
    void onGeneralError(String cmdName, String reason) {
        if (callback != null) {
            callback.didGeneralError(cmdName, reason);
        }
    }

    // Reports every failure of the given command as a general error.
    <T extends ResponseHandler> void forwardErrors(String cmdName, ResponseHandler handler) {
        // The listener receives the failure code and message and passes them to onForwardedError
        // together with the cmdName captured here.
        handler.addFailureListener((code, message) -> onForwardedError(cmdName, code, message));
    }

    /**
     * Drops the failure code, whatever its type, so one listener shape fits handlers with any code
     * type; only cmdName and message are passed on.
     */
    private void onForwardedError(String cmdName, Object code, String message) {
        onGeneralError(cmdName, message);
    }

    // Reports every failure of the given commands as a general error.
    <T extends ResponseHandler> void forwardErrors(String cmdName, Deque<T> handlers) {
        // Walks the deque in its iteration order and attaches a listener to every handler. A
        // failure at any step of a multi-command sequence is then reported under the same cmdName.
        for (T handler : handlers) {
            forwardErrors(cmdName, handler);
        }
    }


    @Override
    protected void onReceiveError(String action) {
        // Receive errors from the base class are reported under the literal label "Event". That
        // differs in case from Command.EVENT.name(), which is "EVENT", so code that compares the
        // label against enum names will not match it.
        onGeneralError("Event", action);
    }


    @Deprecated
    UHFDevice(Context context, BaseDeviceInfo deviceInfo) {
        // Java requires the delegating this(...) call to come first. The BleConnection is
        // therefore built from the transceiver info before setUuids stores the six UUIDs on that
        // same info object.
        this(new BleConnection(context, deviceInfo.getBleTransceiverInfo()));
        deviceInfo.getBleTransceiverInfo().setUuids(SERVICE_UUID, WRITE_UUID, NOTIFY_UUID, OUTPUT_UUID, INDICATE_UUID, DESCRIPTOR_UUID);
    }

    UHFDevice(BaseDeviceInfo deviceInfo) {
        // TCP path: the transport is built from the TCP transceiver info of the same device info,
        // and no UUIDs are set.
        this(new TcpTransport(deviceInfo.getTcpTransceiverInfo()));
    }

    UHFDevice(Context context, UsbDevice usbDevice) {
        // USB path: the Android Context and UsbDevice are handed to UsbTransport unchanged.
        this(new UsbTransport(context, usbDevice));
    }

    UHFDevice(Transport transport) {
        // Every other constructor delegates here. A new reply-frame factory, queued transceiver
        // and event dispatcher are created for each device instance, so two devices never share
        // these objects.
        super(transport, new ReplyFrameFactory(new FrameReader(null)),new QueuedTransceiver(), new EventDispatcher());
        // memory is assigned only after the base constructor returns, so nothing running inside
        // super can see it. Every parameter object built later by this device shares this one
        // ConfigMemory.
        this.memory = new ConfigMemory();

        ((EventDispatcher) this.protocol).setGpioListener(this::onIoStateChanged);
        ((EventDispatcher) this.protocol).setTagInfoListener((TagInformationFormat tagInfo) -> {
            onTagInfoDiscovered(tagInfo);
        });
        ((EventDispatcher) this.protocol).setTagDataListener((DecodedTagData decodedTagData) -> {
            onDecodedTagInfo(decodedTagData);
        });
        ((EventDispatcher) this.protocol).setRemoveTagListener((TagInformationFormat tagEvent) -> {
            onTagRemoved(tagEvent);
        });
    }

    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // Event listeners
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------

    private void onIoStateChanged(GpioPin device, IOState state) {
        GLog.v(TAG, "didIOStatsChangedEventHandler: GPIO: " + device.name() + " " + state.name());
        // Maps the GPIO pin value onto an IONumber by subtracting 0x08 and narrowing to a byte.
        // For example, a pin value of 0x0A becomes byte 0x02 before the IONumber lookup. The log
        // line above runs even when no callback is set.
        IONumber ioNumber = IONumber.getIONumber((byte) (device.getValue() - 0x08));

        if (callback != null) {
            callback.didIOStatsChangedEventHandler(ioNumber, state);
        }
    }

    /**
     * Forwards the tag report object unchanged. With no callback the event is dropped.
     */
    private void onTagInfoDiscovered(TagInformationFormat eventTag) {
        if (callback != null) {
            callback.didDiscoverTagInfo(eventTag);
        }
    }

    /**
     * Logs one line per decoded entry (output type and hex data), then forwards the whole
     * DecodedTagData. Both steps are inside the null check, so with no callback nothing is logged
     * either.
     */
    private void onDecodedTagInfo(DecodedTagData eventTag) {
        if (callback != null) {
            for (DecodedTagData.DecodedData decodedData : eventTag.getDecodedDataList()) {
                GLog.v(TAG, decodedData.getOutputDataType() + ": " + decodedData.getHexStringData());
            }
            callback.didDiscoverTagInfoEx(eventTag);
        }
    }

    private void onTagRemoved(TagInformationFormat tagInformationFormat) {
        // Logs the removed tag's EPC before the null check, so removal events are logged even when
        // no callback is registered.
        GLog.v(TAG, "didTagRemovedEvent: " + tagInformationFormat.getEPCHex());
        if (callback != null) {
            callback.didTagRemoved(tagInformationFormat);
        }
    }

    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // Async APIs
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------
    // ----------------------------------------------------------------------

    public void setUHFCallback(UHFCallback callback) {
        // Replaces any earlier callback without notice; passing null silences the relays.
        this.callback = callback;
    }

    public void getFirmwareVersion() {
        // The leading (byte) 0 is passed to every command constructor or builder in this class.
        // The reply String goes to didGetFirmwareVersion, and a failure becomes a generic error
        // labelled GET_FIRMWARE_VERSION.
        ResponseHandler cmd = new GetFirmwareCommand((byte) 0);
        cmd.addSuccessListener((ResponseHandler.SuccessListener<String>) result -> UHFDevice.this.onFirmwareVersion(result));
        cmd.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetFirmwareVersionError(result, message));
        send(cmd);
    }

    private void onFirmwareVersion(String version) {
        // Runs on reply arrival; the version string is passed through unchanged.
        if (callback != null) {
            callback.didGetFirmwareVersion(version);
        }
    }

    private void reportGetFirmwareVersionError(ErrorCode code, String message) {
        // The ErrorCode argument is ignored; only the message is forwarded.
        onGeneralError(Command.GET_FIRMWARE_VERSION.name(), message);
    }

    /**
     * Get the frequency list from device.
     *
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getFrequency(boolean isSaveToEEPROM) {
        // The profile ID read has only a failure listener, so its result is never reported on its
        // own. The callback fires only when the second read, the frequency list, succeeds.
        // isSaveToEEPROM is passed through to each ReadEepromCommand.
        ResponseHandler<ProfileIdParam> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new ProfileIdParam(this.memory));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetFrequencyFailure(result, message));
        ResponseHandler<FrequencyListParam> rsp2 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new FrequencyListParam(this.memory));
        rsp2.addSuccessListener(result -> onFrequencyListRead(result));
        rsp2.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetFrequencyError(result, message));
        // The builder keeps the order of addRequest calls, so the profile ID read is queued before
        // the frequency list read, and both go out as one queued unit.
        RequestQueue queue = new RequestQueue.RequestQueueBuilder().addRequest(rsp1).addRequest(rsp2).build();
        send(queue);
    }

    private void reportGetFrequencyFailure(ErrorCode code, String message) {
        // Failure relay for the profile ID read. Its label matches reportGetFrequencyError, so
        // callers cannot tell which of the two reads failed.
        onGeneralError(Command.GET_FREQUENCY.name(), message);
    }

    private void onFrequencyListRead(FrequencyListParam param) {
        if (callback != null) {
            // Hands the list from getFrequencies to the callback as one value.
            callback.didGetFrequencyList(param.getFrequencies());
        }
    }

    private void reportGetFrequencyError(ErrorCode code, String message) {
        // Failure relay for the frequency list read, labelled GET_FREQUENCY like the profile ID
        // failure.
        onGeneralError(Command.GET_FREQUENCY.name(), message);
    }


    /**
     * Get inventory round interval.
     *
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getInventoryRoundInterval(boolean isSaveToEEPROM) {
        // Each getter from here to getTagRemovedThreshold follows the same single-read pattern:
        // one ReadEepromCommand wrapping a parameter object bound to the shared memory, a success
        // relay that unpacks that parameter for the callback, and an error relay labelled with the
        // getter's Command name.
        ResponseHandler<InventoryIntervalParam> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new InventoryIntervalParam(this.memory));
        rsp1.addSuccessListener(result -> onInventoryRoundIntervalRead(result));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetInventoryRoundIntervalError(result, message));
        send(rsp1);
    }

    private void onInventoryRoundIntervalRead(InventoryIntervalParam param) {
        if (callback != null) {
            // The interval is unpacked from the parameter object only when a callback is set.
            callback.didGetInventoryRoundInterval(param.getInterval());
        }
    }

    private void reportGetInventoryRoundIntervalError(ErrorCode code, String message) {
        // Failure label GET_INVENTORY_ROUND_INTERVAL; the ErrorCode is not forwarded.
        onGeneralError(Command.GET_INVENTORY_ROUND_INTERVAL.name(), message);
    }

    /**
     * Get the Backscatter Link Frequency.
     *
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getLinkFrequency(boolean isSaveToEEPROM) {
        // Reads the link frequency parameter; the reply is unpacked by onLinkFrequencyRead.
        ResponseHandler<LinkFrequencyParam> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new LinkFrequencyParam(this.memory));
        rsp1.addSuccessListener(result -> onLinkFrequencyRead(result));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetLinkFrequencyError(result, message));
        send(rsp1);
    }

    private void onLinkFrequencyRead(LinkFrequencyParam param) {
        if (callback != null) {
            // getLinkFrequency on the parameter supplies the value passed to the callback.
            callback.didGetLinkFrequency(param.getLinkFrequency());
        }
    }

    private void reportGetLinkFrequencyError(ErrorCode code, String message) {
        // Failure label GET_LINK_FREQUENCY.
        onGeneralError(Command.GET_LINK_FREQUENCY.name(), message);
    }

    public void getQValue(boolean isSaveToEEPROM) {
        // Unlike its neighbours this handler is typed as ReadEepromCommand rather than
        // ResponseHandler; listener wiring and sending are the same.
        ReadEepromCommand<BeginQSetting> responseEeprom = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new BeginQSetting(this.memory));
        responseEeprom.addSuccessListener(result -> onQValueRead(result));
        responseEeprom.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetQValueError(result, message));
        send(responseEeprom);
    }

    private void onQValueRead(BeginQSetting param) {
        if (callback != null) {
            // The reply is wrapped twice: getBeginQ returns a BeginQValue, and only its getValue
            // result reaches the callback.
            BeginQSetting.BeginQValue qValue = param.getBeginQ();
            callback.didGetQValue(qValue.getValue());
        }
    }

    private void reportGetQValueError(ErrorCode code, String message) {
        // Failure label GET_Q_VALUE.
        onGeneralError(Command.GET_Q_VALUE.name(), message);
    }

    /**
     * Get the RF power.
     *
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getRfPower(boolean isSaveToEEPROM) {
        // Reads the RF power parameter; the reply is unpacked by onRfPowerRead.
        ResponseHandler<RfPowerParam> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new RfPowerParam(this.memory));
        rsp1.addSuccessListener(param -> onRfPowerRead(param));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetRfPowerError(result, message));
        send(rsp1);
    }

    private void onRfPowerRead(RfPowerParam param) {
        if (callback != null) {
            // getPower on the parameter supplies the value passed to the callback.
            callback.didGetRfPower(param.getPower());
        }
    }

    private void reportGetRfPowerError(ErrorCode code, String message) {
        // Failure label GET_RF_POWER.
        onGeneralError(Command.GET_RF_POWER.name(), message);
    }

    /**
     * Get RF sensitibity setting.
     *
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getRfSensitivity(boolean isSaveToEEPROM) {
        // Reads the RF sensitivity parameter; the reply is unpacked by onRfSensitivityRead.
        ResponseHandler<RfSensitivityParam> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new RfSensitivityParam(this.memory));
        rsp1.addSuccessListener(param -> onRfSensitivityRead(param));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetRfSensitivityError(result, message));
        send(rsp1);
    }

    private void onRfSensitivityRead(RfSensitivityParam param) {
        if (callback != null) {
            // getSensitivity on the parameter supplies the value passed to the callback.
            callback.didGetRfSensitivity(param.getSensitivity());
        }
    }

    private void reportGetRfSensitivityError(ErrorCode code, String message) {
        // Failure label GET_RF_SENSITIVITY.
        onGeneralError(Command.GET_RF_SENSITIVITY.name(), message);
    }

    /**
     * Get Rx Decode type setting.
     *
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getRxDecode(boolean isSaveToEEPROM) {
        // Reads the decode type parameter; the reply is unpacked by onRxDecodeRead.
        ResponseHandler<RxDecodeParam> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new RxDecodeParam(this.memory));
        rsp1.addSuccessListener(param -> onRxDecodeRead(param));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetRxDecodeError(result, message));
        send(rsp1);
    }

    private void onRxDecodeRead(RxDecodeParam param) {
        if (callback != null) {
            // getDecodeType on the parameter supplies the value passed to the callback.
            callback.didGetRxDecode(param.getDecodeType());
        }
    }

    private void reportGetRxDecodeError(ErrorCode code, String message) {
        // Failure label GET_RX_DECODE.
        onGeneralError(Command.GET_RX_DECODE.name(), message);
    }

    /**
     * Get Target and Session setting.
     *
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getSessionAndTarget(boolean isSaveToEEPROM) {
        // Session and target come back in one read and one parameter object.
        ResponseHandler<SessionAndTargetParameter> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new SessionAndTargetParameter(this.memory));
        rsp1.addSuccessListener(result -> onSessionTargetRead(result));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetSessionError(result, message));
        send(rsp1);
    }

    private void onSessionTargetRead(SessionAndTargetParameter param) {
        if (callback != null) {
            // Both callback arguments come from the same SessionTarget object, so they always
            // describe one reply.
            SessionAndTargetParameter.SessionTarget sessionTarget = param.getSessionTarget();
            callback.didGetSessionAndTarget(sessionTarget.getSession(), sessionTarget.getTarget());
        }
    }

    private void reportGetSessionError(ErrorCode code, String message) {
        // Failure label GET_SESSION_AND_TARGET, even though the relay is named for session only.
        onGeneralError(Command.GET_SESSION_AND_TARGET.name(), message);
    }

    /**
     * Get the time needed to remove Tag.
     * @param isSaveToEEPROM If set to true, then persist data to EEPROM.
     */
    public void getTagRemovedThreshold(boolean isSaveToEEPROM) {
        // Reads the tag-removal threshold parameter; the reply is unpacked by
        // onTagRemovedThresholdRead.
        ResponseHandler<TimeToRemoveSetting> rsp1 = new ReadEepromCommand<>((byte) 0, isSaveToEEPROM, new TimeToRemoveSetting(this.memory));
        rsp1.addSuccessListener(param -> onTagRemovedThresholdRead(param));
        rsp1.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportGetTagRemovedThresholdError(result, message));
        send(rsp1);
    }

    private void onTagRemovedThresholdRead(TimeToRemoveSetting param) {
        if (callback != null) {
            // getDuration on the parameter supplies the value passed to the callback.
            callback.didGetTagRemovedThreshold(param.getDuration());
        }
    }

    private void reportGetTagRemovedThresholdError(ErrorCode code, String message) {
        // Failure label GET_TAG_REMOVED_THRESHOLD.
        onGeneralError(Command.GET_TAG_REMOVED_THRESHOLD.name(), message);
    }



    public void killTag(String killPassword) {
        // Builds the password wrapper with a null access password and an empty payload, so no EPC
        // is supplied and only the kill password is passed to KillTagCommand. Any exception thrown
        // while building or sending is reported with its own message, which may be null.
        try {
            PasswordCommand.EmptyPayload emptyPayload = new PasswordCommand.EmptyPayload();
            PasswordCommand passwordCommand = new PasswordCommand(null, emptyPayload);
            ResponseHandler<Void> response = new KillTagCommand((byte) 0, passwordCommand, killPassword);
            response.addSuccessListener(result -> onKillTagDone(result));
            response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportKillTagFailure(result, message));
            send(response);
        } catch (Exception exception) {
            callback.didGeneralError(Command.KILL_TAG.name(), exception.getMessage());
        }
    }

    private void onKillTagDone(Void result) {
        // The Void result carries nothing; success is reported as KILL_TAG.
        onGeneralSuccess(Command.KILL_TAG.name());
    }

    private void reportKillTagFailure(ErrorCode code, String message) {
        // Failure label KILL_TAG.
        onGeneralError(Command.KILL_TAG.name(), message);
    }

    public void killTag(String accessPassword, String killPassword) {
        // Same as the single-argument killTag, except that accessPassword goes into the
        // PasswordCommand instead of null.
        try {
            PasswordCommand passwordCommand = new PasswordCommand(accessPassword, new PasswordCommand.EmptyPayload());
            ResponseHandler<Void> response = new KillTagCommand((byte) 0, passwordCommand, killPassword);
            response.addSuccessListener(result -> onKillTagCompleted(result));
            response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportKillTagError(result, message));
            send(response);
        } catch (Exception exception) {
            callback.didGeneralError(Command.KILL_TAG.name(), exception.getMessage());
        }
    }


    private void onKillTagCompleted(Void result) {
        // Success relay for the two-password variant, reported as KILL_TAG.
        onGeneralSuccess(Command.KILL_TAG.name());
    }


    private void reportKillTagError(ErrorCode code, String message) {
        // Failure label KILL_TAG, the same as the one-password variant.
        onGeneralError(Command.KILL_TAG.name(), message);
    }


    public void lockTag(Map<MemoryBank, LockAction> data) {
        // No access password and no EPC payload; data maps each memory bank to its lock action.
        // Only ErrorParameterException is caught here, so any other exception propagates to the
        // caller. The report uses the fixed ERR_PARAM message rather than the exception's own
        // text.
        try {
            PasswordCommand.EmptyPayload emptyPayload = new PasswordCommand.EmptyPayload();
            PasswordCommand passwordCommand = new PasswordCommand(null, emptyPayload);
            ResponseHandler<Void> response = new LockTagCommand((byte) 0, passwordCommand, data);
            response.addSuccessListener(result -> onLockTagCompleted(result));
            response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportLockTagFailure(result, message));
            send(response);
        } catch (ErrorParameterException error) {
            error.printStackTrace();
            callback.didGeneralError(Command.LOCK_TAG.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void onLockTagCompleted(Void result) {
        // Success is reported as LOCK_TAG with no payload.
        onGeneralSuccess(Command.LOCK_TAG.name());
    }

    private void reportLockTagFailure(ErrorCode code, String message) {
        // Failure label LOCK_TAG.
        onGeneralError(Command.LOCK_TAG.name(), message);
    }

    /**
     * Lock or unlock the memory banks of a tag.
     * @param accessPassword Password input for accessing tag data
     * @param data The lock action for each memory bank
     */
    public void lockTag(String accessPassword, Map<MemoryBank, LockAction> data) {
        // Catches any Exception, unlike the map-only overload. Every failure while building or
        // sending is reported with the ERR_PARAM message.
        try {
            PasswordCommand passwordCommand = new PasswordCommand(accessPassword, new PasswordCommand.EmptyPayload());
            ResponseHandler<Void> response = new LockTagCommand((byte) 0, passwordCommand, data);
            response.addSuccessListener(result -> onLockTagResult(result));
            response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportLockTagError(result, message));
            send(response);
        } catch (Exception error) {
            error.printStackTrace();
            callback.didGeneralError(Command.LOCK_TAG.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void onLockTagResult(Void result) {
        // Success relay for the password variant, reported as LOCK_TAG.
        onGeneralSuccess(Command.LOCK_TAG.name());
    }

    private void reportLockTagError(ErrorCode code, String message) {
        // Failure label LOCK_TAG.
        onGeneralError(Command.LOCK_TAG.name(), message);
    }

    /**
     * Read the data from specified demand.
     * @param accessPassword Password input for accessing tag data
     * @param tagMemoryBank Which memory bank of the tag you want to read
     * @param address Starting word for reading
     * @param wordCount Number of words to read
     */
    public void readTag(String accessPassword, MemoryBank tagMemoryBank, int address, int wordCount) {
        try {
            // Wraps the single bank, address and word count in a one-element list, because
            // MultiReadTagCommand accepts a list of ranges. The reply list is merged back into one
            // byte array by onTagsRead.
            List<BankRange> demands = new ArrayList<>();
            demands.add(new BankRange(tagMemoryBank, address, wordCount));
            PasswordCommand passwordCommand = new PasswordCommand(accessPassword, new PasswordCommand.EmptyPayload());
            // The raw ResponseHandler cast lets a handler of unshown generic type be used as
            // ResponseHandler<List>. Elements are cast to TagAccessResponse only inside
            // onTagsRead.
            ResponseHandler<List> response = (ResponseHandler) new MultiReadTagCommand((byte) 0, passwordCommand, demands);
            response.addSuccessListener(result -> onTagsRead(result));
            response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportReadTagFailure(result, message));
            send(response);
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any exception raised while building or sending is reported with the ERR_PARAM
            // message, whatever its cause.
            callback.didGeneralError(Command.READ_TAG.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void reportReadTagFailure(ErrorCode code, String message) {
        // Failure label READ_TAG.
        onGeneralError(Command.READ_TAG.name(), message);
    }

    /**
     *  Read the data from specified demand.
     * @param epcData The target EPC of the tag you want to read
     * @param accessPassword Password input for accessing tag data
     * @param tagMemoryBank Which memory bank of the tag you want to read
     * @param address Starting word for reading
     * @param wordCount Number of words to read
     */
    public void readTag(String epcData, String accessPassword, MemoryBank tagMemoryBank, int address, int wordCount) {
        try {
            // Same single-range read as the password-only overload, but the target EPC is
            // converted from hex to bytes and supplied as the PasswordCommand payload.
            List<BankRange> demands = new ArrayList<>();
            demands.add(new BankRange(tagMemoryBank, address, wordCount));
            // Any exception raised by the hex conversion is caught below and reported as
            // ERR_PARAM.
            PasswordCommand passwordCommand = new PasswordCommand(accessPassword, new PasswordCommand.BytesPayload(GTool.hexStringToByteArray(epcData)));
            ResponseHandler<List> response = (ResponseHandler) new MultiReadTagCommand((byte) 0, passwordCommand, demands);
            response.addSuccessListener(result -> onTagsReadBatch(result));
            response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportReadTagError(result, message));
            send(response);
        } catch (Exception exception) {
            exception.printStackTrace();
            callback.didGeneralError(Command.READ_TAG.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    /**
     * Merges the payloads of every non-error response, in list order, into one array. For example,
     * responses with 4 bytes, an error, and 2 bytes give a 6-byte array holding the first 4 bytes
     * and then the last 2.
     */
    private void onTagsRead(List responseList) {
        // Combine all the tag(s) response payload(s) to single ByteBuffer.
        int totalLength = 0;
        // Compute total length.
        for (Object each : responseList) {
            TagAccessResponse tagAccessResponse = (TagAccessResponse) each;
            if (!tagAccessResponse.isError()) {
                totalLength += tagAccessResponse.getData().length;
            }
        }
        // Merge the response.
        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
        for (Object each : responseList) {
            TagAccessResponse tagAccessResponse = (TagAccessResponse) each;
            if (!tagAccessResponse.isError()) {
                byteBuffer.put(tagAccessResponse.getData());
            }
        }
        // Bank and address are taken from the first entry even when that entry is an error. An
        // empty list makes get(0) throw IndexOutOfBoundsException.
        TagAccessResponse returnedResultOfFirstTarget = (TagAccessResponse) responseList.get(0);
        if (callback != null) {
            callback.didReadTag(returnedResultOfFirstTarget.getBank(), returnedResultOfFirstTarget.getAddress(), byteBuffer.array());
        }
    }

    /**
     * Identical merge to onTagsRead, used for the EPC-targeted read: it concatenates non-error
     * payloads in order and reports the first entry's bank and address.
     */
    private void onTagsReadBatch(List responseList) {
        // Combine all the tag(s) response payload(s) to single ByteBuffer.
        int totalLength = 0;
        // Compute total length.
        for (Object each : responseList) {
            TagAccessResponse tagAccessResponse = (TagAccessResponse) each;
            if (!tagAccessResponse.isError()) {
                totalLength += tagAccessResponse.getData().length;
            }
        }
        // Merge the response.
        ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
        for (Object each : responseList) {
            TagAccessResponse tagAccessResponse = (TagAccessResponse) each;
            if (!tagAccessResponse.isError()) {
                byteBuffer.put(tagAccessResponse.getData());
            }
        }
        // Bank and address come from the first response, whether or not it is an error; an empty
        // list throws here.
        TagAccessResponse returnedResultOfFirstTarget = (TagAccessResponse) responseList.get(0);
        if (callback != null) {
            callback.didReadTag(returnedResultOfFirstTarget.getBank(), returnedResultOfFirstTarget.getAddress(), byteBuffer.array());
        }
    }

    private void reportReadTagError(ErrorCode code, String message) {
        // Failure label READ_TAG, the same as the password-only read.
        onGeneralError(Command.READ_TAG.name(), message);
    }


    /**
     * Sets the user-defined frequency list the reader will transmit on.
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param freqListInMHz The frequencies to configure
     */
    public void setFrequency(boolean isSaveToEEPROM, Set<Double> freqListInMHz) {
        try {
            // Set the profile ID.
            ProfileIdParam profileIdParam = new ProfileIdParam(this.memory, RegionProfile.USER_DEFINE, freqListInMHz.size());
            FrequencyListParam frequencyListParam = new FrequencyListParam(this.memory, freqListInMHz);
            // Each parameter may expand into several write commands. The profile commands are put
            // in the deque first and the frequency list commands are appended after them, so the
            // profile is written before the list.
            Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, profileIdParam);
            responseDeque.addAll(WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, frequencyListParam));
            // A failure at any step is reported as SET_FREQUENCY. Each failing step produces its
            // own report.
            for (ResponseHandler<byte[]> handler : responseDeque) {
                handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetFrequencyError(result, message));
            }
            // Success is attached only to the final command, so it is reported once, after the
            // whole sequence completes. An empty deque would make getLast throw
            // NoSuchElementException.
            ResponseHandler<Object> rsp = responseDeque.getLast();
            rsp.addSuccessListener(result -> onSetFrequencyDone(result));
            // Hands the ordered deque to the base class as one sequence.
            sendCommandList(responseDeque);
        } catch (ErrorParameterException errorParameterException) {
            errorParameterException.printStackTrace();
            // A parameter error is reported with the ERR_PARAM message, and nothing is sent.
            callback.didGeneralError(Command.SET_FREQUENCY.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void forwardSetFrequencyError(Object code, String message) {
        // The code argument, of any type, is dropped.
        onGeneralError(Command.SET_FREQUENCY.name(), message);
    }

    private void onSetFrequencyDone(Object result) {
        // Runs once, after the last write command of the sequence.
        onGeneralSuccess(Command.SET_FREQUENCY.name());
    }

    /**
     * Sets the Inventory operations repeat interval
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param interval The inventory round interval
     */
    public void setInventoryRoundInterval(boolean isSaveToEEPROM, int interval) {
        try {
            // The interval is validated and encoded by InventoryIntervalParam; an
            // ErrorParameterException thrown while building ends the method before anything is
            // sent.
            Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new InventoryIntervalParam(this.memory, interval));
            for (ResponseHandler<byte[]> handler : responseDeque) {
                handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetInventoryRoundIntervalError(result, message));
            }
            ResponseHandler<Object> rsp = responseDeque.getLast();
            // Only the last command reports success, and every command reports failure.
            rsp.addSuccessListener(result -> onSetInventoryRoundIntervalDone(result));
            sendCommandList(responseDeque);
        } catch (ErrorParameterException error) {
            error.printStackTrace();
            callback.didGeneralError(Command.SET_INVENTORY_ROUND_INTERVAL.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void forwardSetInventoryRoundIntervalError(Object code, String message) {
        onGeneralError(Command.SET_INVENTORY_ROUND_INTERVAL.name(), message);
    }

    private void onSetInventoryRoundIntervalDone(Object result) {
        onGeneralSuccess(Command.SET_INVENTORY_ROUND_INTERVAL.name());
    }

    /**
     * Sets the Backscatter Link Frequency.
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param linkFrequency The link frequency to set
     */
    public void setLinkFrequency(boolean isSaveToEEPROM, LinkFrequency linkFrequency) {
        // There is no try block, so no ERR_PARAM report is produced here; any exception raised
        // while building the commands reaches the caller.
        Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new LinkFrequencyParam(this.memory,linkFrequency));
        for (ResponseHandler<byte[]> handler : responseDeque) {
            handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetLinkFrequencyError(result, message));
        }

        ResponseHandler<Object> rsp = responseDeque.getLast();
        // The success relay fires once, after the final write in the deque.
        rsp.addSuccessListener(result -> onSetLinkFrequencyDone(result));
        sendCommandList(responseDeque);
    }


    private void forwardSetLinkFrequencyError(Object code, String message) {
        // Failure label SET_LINK_FREQUENCY.
        onGeneralError(Command.SET_LINK_FREQUENCY.name(), message);
    }

    private void onSetLinkFrequencyDone(Object result) {
        // Success label SET_LINK_FREQUENCY.
        onGeneralSuccess(Command.SET_LINK_FREQUENCY.name());
    }

    /**
     * Sets the Q value for inventory.
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param qValue The Q value to set
     */
    public void setQValue(boolean isSaveToEEPROM, byte qValue) {
        try {
            // The value is stored with QueueMode.BEGIN_Q. A rejected value raises
            // ErrorParameterException before any command is sent.
            Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new BeginQSetting(this.memory, QueueMode.BEGIN_Q, qValue));
            for (ResponseHandler<byte[]> handler : responseDeque) {
                handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetQValueError(result, message));
            }
            ResponseHandler<Object> rsp = responseDeque.getLast();
            // As with the other setters, success comes from the last command only.
            rsp.addSuccessListener(result -> onSetQValueDone(result));
            sendCommandList(responseDeque);
        } catch (ErrorParameterException error) {
            error.printStackTrace();
            // Rejected parameters are reported with the ERR_PARAM message under SET_Q_VALUE.
            callback.didGeneralError(Command.SET_Q_VALUE.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }


    private void forwardSetQValueError(Object code, String message) {
        onGeneralError(Command.SET_Q_VALUE.name(), message);
    }

    private void onSetQValueDone(Object result) {
        onGeneralSuccess(Command.SET_Q_VALUE.name());
    }

    /**
     * Sets the RF power
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param powerDbm The RF power to set
     */
    public void setRfPower(boolean isSaveToEEPROM, byte powerDbm) {
        try {
            // powerDbm is a signed byte passed unchanged to RfPowerParam, which decides whether it
            // is in range.
            Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new RfPowerParam(this.memory,powerDbm));
            for (ResponseHandler<byte[]> handler : responseDeque) {
                handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetRfPowerError(result, message));
            }
            ResponseHandler<Object> rsp = responseDeque.getLast();
            // Success is reported once, from the final command.
            rsp.addSuccessListener(result -> onSetRfPowerDone(result));
            sendCommandList(responseDeque);
        } catch (ErrorParameterException error) {
            error.printStackTrace();
            // Rejected power values are reported with ERR_PARAM under SET_RF_POWER.
            callback.didGeneralError(Command.SET_RF_POWER.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void forwardSetRfPowerError(Object code, String message) {
        onGeneralError(Command.SET_RF_POWER.name(), message);
    }

    private void onSetRfPowerDone(Object result) {
        onGeneralSuccess(Command.SET_RF_POWER.name());
    }

    /**
     * Sets the RF sensitivity
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param rfSensitivityLevel The RF sensitivity level to set
     */
    public void setRfSensitivity(boolean isSaveToEEPROM, RfSensitivityLevel rfSensitivityLevel) {
        // There is no try block, so exceptions raised while building the commands propagate to the
        // caller instead of being reported through the callback.
        Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new RfSensitivityParam(this.memory,rfSensitivityLevel));
        for (ResponseHandler<byte[]> handler : responseDeque) {
            handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetRfSensitivityError(result, message));
        }
        ResponseHandler<Object> rsp = responseDeque.getLast();
        // Success is reported once, from the final command.
        rsp.addSuccessListener(result -> onSetRfSensitivityDone(result));
        sendCommandList(responseDeque);
    }

    private void forwardSetRfSensitivityError(Object code, String message) {
        onGeneralError(Command.SET_RF_SENSITIVITY.name(), message);
    }

    private void onSetRfSensitivityDone(Object result) {
        onGeneralSuccess(Command.SET_RF_SENSITIVITY.name());
    }

    /**
     * Sets the rx decode
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param rxDecodeMode The rx decode type to set
     */
    public void setRxDecode(boolean isSaveToEEPROM, RxDecodeType rxDecodeMode) {
        // There is no try block here either; a failure while building the commands is not turned
        // into an ERR_PARAM report.
        Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new RxDecodeParam(this.memory,rxDecodeMode));
        for (ResponseHandler<byte[]> handler : responseDeque) {
            handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetRxDecodeError(result, message));
        }

        ResponseHandler<Object> rsp = responseDeque.getLast();
        // Success is reported once, from the final command.
        rsp.addSuccessListener(result -> onSetRxDecodeDone(result));
        sendCommandList(responseDeque);
    }


    private void forwardSetRxDecodeError(Object code, String message) {
        onGeneralError(Command.SET_RX_DECODE.name(), message);
    }

    private void onSetRxDecodeDone(Object result) {
        onGeneralSuccess(Command.SET_RX_DECODE.name());
    }


    /**
     * Sets the target and session to use when inventorying.
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param session The session to set
     * @param target The target to set
     */
    public void setSessionAndTarget(boolean isSaveToEEPROM, Session session, Target target) {
        try {
            // Session and target are encoded together in one parameter object, so both are written
            // by the same command sequence.
            Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new SessionAndTargetParameter(this.memory,session,target));
            for (ResponseHandler<byte[]> handler : responseDeque) {
                handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetSessionError(result, message));
            }

            ResponseHandler<Object> rsp = responseDeque.getLast();
            // Success is reported once, from the final command.
            rsp.addSuccessListener(result -> onSetSessionDone(result));
            sendCommandList(responseDeque);
        } catch (ErrorParameterException error) {
            error.printStackTrace();
            // Rejected session or target combinations are reported with ERR_PARAM.
            callback.didGeneralError(Command.SET_SESSION_AND_TARGET.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void forwardSetSessionError(Object code, String message) {
        onGeneralError(Command.SET_SESSION_AND_TARGET.name(), message);
    }

    private void onSetSessionDone(Object result) {
        onGeneralSuccess(Command.SET_SESSION_AND_TARGET.name());
    }

    /**
     * Sets the time needed to remove Tag.
     * @param isSaveToEEPROM If true, will persist data to EEPROM
     * @param timeIntervalInMs The tag removed threshold to set
     */
    public void setTagRemovedThreshold(boolean isSaveToEEPROM, int timeIntervalInMs) {
        try {
            // The threshold in milliseconds is passed unchanged to TimeToRemoveSetting, which
            // performs any range check.
            Deque<WriteEepromCommand> responseDeque = WriteEepromCommand.buildCommands((byte)0, isSaveToEEPROM, new TimeToRemoveSetting(this.memory,timeIntervalInMs));
            for (ResponseHandler<byte[]> handler : responseDeque) {
                handler.addFailureListener((result, message) -> UHFDevice.this.forwardSetTagRemovedError(result, message));
            }
            ResponseHandler<Object> rsp = responseDeque.getLast();
            // Success is reported once, from the final command.
            rsp.addSuccessListener(result -> onSetTagRemovedDone(result));
            sendCommandList(responseDeque);
        } catch (ErrorParameterException error) {
            error.printStackTrace();
            // Rejected thresholds are reported with ERR_PARAM under SET_TAG_REMOVED_THRESHOLD.
            callback.didGeneralError(Command.SET_TAG_REMOVED_THRESHOLD.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void forwardSetTagRemovedError(Object code, String message) {
        onGeneralError(Command.SET_TAG_REMOVED_THRESHOLD.name(), message);
    }

    private void onSetTagRemovedDone(Object result) {
        onGeneralSuccess(Command.SET_TAG_REMOVED_THRESHOLD.name());
    }

    /**
     * Start inventory procedure.
     * @param tagPresentedType Configure memory bank of tag presented event
     */
    public void startInventory(TagPresentedType tagPresentedType) {
        // Removal events are requested on every start, whatever the presented type.
        TagPresentedEvent.Builder tagPresentedEventBuilder = new TagPresentedEvent.Builder()
                .setRemoveEvent(true);
        // The TID bank is added only for PC_EPC_TID; any other type leaves it unset.
        // tagPresentedType must not be null, because equals is called on it.
        if (tagPresentedType.equals(TagPresentedType.PC_EPC_TID)) {
            tagPresentedEventBuilder.setTidBank(true);
        }
        // ActiveMode.READ together with the built event settings is sent as one command. The reply
        // carries an ActiveMode, which onInventoryStarted ignores.
        ResponseHandler<ActiveMode> response = new ActiveModeCommand((byte)0, ActiveMode.READ, tagPresentedEventBuilder.build());
        response.addSuccessListener(result -> onInventoryStarted(result));
        response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportStartInventoryError(result, message));
        send(response);
    }

    private void onInventoryStarted(ActiveMode result) {
        onGeneralSuccess(Command.START_INVENTORY.name());
    }

    private void reportStartInventoryError(ErrorCode code, String message) {
        onGeneralError(Command.START_INVENTORY.name(), message);
    }

    /**
     * Stop inventory procedure.
     */
    public void stopInventory() {
        try {
            // Requests ActiveMode.COMMAND, passed both as the single-element set and as the chosen
            // mode.
            ResponseHandler<ActiveMode> response = new SetActiveModeCommand((byte)0, EnumSet.of(ActiveMode.COMMAND), ActiveMode.COMMAND);
            response.addSuccessListener(result -> onStopInventoryDone(result));
            response.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) (result, message) -> UHFDevice.this.reportStopInventoryError(result, message));
            send(response);
        } catch (ErrorParameterException errorParameterException) {
            errorParameterException.printStackTrace();
        }
    }


    private void onStopInventoryDone(ActiveMode result) {
        // Success label STOP_INVENTORY; the ActiveMode in the reply is not forwarded.
        onGeneralSuccess(Command.STOP_INVENTORY.name());
    }

    private void reportStopInventoryError(ErrorCode code, String message) {
        // Failure label STOP_INVENTORY.
        onGeneralError(Command.STOP_INVENTORY.name(), message);
    }

    /**
     * Write a new EPC to a tag that's near the device. The old EPC is not needed.
     * @param accessPassword Password input for accessing tag data
     * @param newEpcData The new EPC data to write to tag
     */
    public void writeEpc(String accessPassword, byte[] newEpcData) {
        try {
            // Build the sequence commands.
            Deque<ResponseHandler<List>> responseDeque = (Deque) MultiWriteTagCommand.createWriteCommands((byte)0, new PasswordCommand(accessPassword, new PasswordCommand.EmptyPayload()), newEpcData);
            for (ResponseHandler<List> handler : responseDeque) {
                handler.addFailureListener((ErrorCode code, String message) -> UHFDevice.this.reportWriteEpcFailure(code, message));
            }

            // Only the last command in the deque gets the success relay, so didWriteTag fires
            // once, after the whole EPC has been written.
            ResponseHandler<List> rsp = responseDeque.getLast();
            rsp.addSuccessListener(result -> onTagWriteDone(result));
            sendCommandList(responseDeque);
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any exception raised while building or sending, whatever its cause, is reported as
            // ERR_PARAM under WRITE_EPC.
            callback.didGeneralError(Command.WRITE_EPC.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    /**
     * Write a new EPC to a tag that's near the device. The old EPC is needed.
     * @param epcData The EPC of tag you want to write
     * @param accessPassword Password input for accessing tag data
     * @param newEpcData The new EPC data to write to tag
     */
    public void writeEpc(String epcData, String accessPassword, byte[] newEpcData) {
        try {
            // Build the sequence commands.
            Deque<ResponseHandler<List>> responseDeque = (Deque) MultiWriteTagCommand.createWriteCommands((byte)0, new PasswordCommand(accessPassword, new PasswordCommand.BytesPayload(GTool.hexStringToByteArray(epcData))), newEpcData);
            for (ResponseHandler<List> handler : responseDeque) {
                handler.addFailureListener((ErrorCode code, String message) -> UHFDevice.this.reportWriteEpcError(code, message));
            }

            ResponseHandler<List> rsp = responseDeque.getLast();
            // onEpcWriteDone fires once, after the final command of the sequence.
            rsp.addSuccessListener(result -> onEpcWriteDone(result));
            sendCommandList(responseDeque);
        } catch (Exception exception) {
            exception.printStackTrace();
            callback.didGeneralError(Command.WRITE_EPC.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }



    private void reportWriteEpcFailure(ErrorCode code, String message) {
        // Failure label WRITE_EPC for the variant without a target EPC.
        onGeneralError(Command.WRITE_EPC.name(), message);
    }

    private void onTagWriteDone(List dataList) {
        if (callback != null) {
            // Reports EPC_BANK at word 1 for every successful EPC write; the reply list is not
            // examined.
            callback.didWriteTag(MemoryBank.EPC_BANK, 1);
        }
    }

    private void reportWriteEpcError(ErrorCode code, String message) {
        // Failure label WRITE_EPC for the EPC-targeted variant.
        onGeneralError(Command.WRITE_EPC.name(), message);
    }

    private void onEpcWriteDone(List dataList) {
        if (callback != null) {
            // Same report as onTagWriteDone: EPC_BANK, word 1, and the reply list is ignored.
            callback.didWriteTag(MemoryBank.EPC_BANK, 1);
        }
    }



    /**
     * Write data to tag that's near the device. EPC is not needed.
     * @param accessPassword Password input for accessing tag data
     * @param tagMemoryBank Which memory bank of the tag you want to write data to
     * @param startWordPosition Starting word for writing
     * @param data The data you want to be written to tag
     */
    public void writeTag(String accessPassword, MemoryBank tagMemoryBank, int startWordPosition, byte[] data) {
        try {
            // Build the sequence commands.
            Deque<ResponseHandler<List>> responseDeque = (Deque) MultiWriteTagCommand.splitWriteCommands((byte)0, new PasswordCommand(accessPassword, new PasswordCommand.EmptyPayload()), tagMemoryBank, startWordPosition, data);
            for (ResponseHandler<List> handler : responseDeque) {
                handler.addFailureListener((ErrorCode code, String message) -> UHFDevice.this.reportWriteTagFailure(code, message));
            }

            ResponseHandler<List> rsp = responseDeque.getLast();
            // The lambda captures the caller's bank and start word, so the callback reports where
            // the write began, not anything read from the reply.
            rsp.addSuccessListener(result -> notifyTagWrittenAlt(tagMemoryBank, startWordPosition, result));
            sendCommandList(responseDeque);
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any exception raised while building or sending is reported as ERR_PARAM under
            // WRITE_TAG.
            callback.didGeneralError(Command.WRITE_TAG.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void reportWriteTagFailure(ErrorCode code, String message) {
        // Failure label WRITE_TAG.
        onGeneralError(Command.WRITE_TAG.name(), message);
    }

    private void notifyTagWrittenAlt(MemoryBank tagMemoryBank, int startWordPosition, List dataList) {
        if (callback != null) {
            // Forwards the captured bank and start word; dataList is not used.
            callback.didWriteTag(tagMemoryBank, startWordPosition);
        }
    }

    /**
     * Write data to tag that's near the device. EPC is needed.
     * @param epcData The target EPC of the tag you want to write data to
     * @param accessPassword Password input for accessing tag data
     * @param tagMemoryBank Which memory bank of the tag you want to write data to
     * @param startWordPosition Starting word for writing
     * @param data The data you want to be written to tag
     */
    public void writeTag(String epcData, String accessPassword, MemoryBank tagMemoryBank, int startWordPosition, byte[] data) {
        try {
            // Build the sequence commands.
            Deque<ResponseHandler<List>> responseDeque = (Deque) MultiWriteTagCommand.splitWriteCommands((byte)0, new PasswordCommand(accessPassword, new PasswordCommand.BytesPayload(GTool.hexStringToByteArray(epcData))), tagMemoryBank, startWordPosition, data);
            for (ResponseHandler<List> handler : responseDeque) {
                handler.addFailureListener((ErrorCode code, String message) -> UHFDevice.this.reportWriteTagError(code, message));
            }

            ResponseHandler<List> rsp = responseDeque.getLast();
            // notifyTagWritten fires once, after the last command, with the captured bank and
            // start word.
            rsp.addSuccessListener(result -> notifyTagWritten(tagMemoryBank, startWordPosition, result));
            sendCommandList(responseDeque);
        } catch (Exception exception) {
            exception.printStackTrace();
            callback.didGeneralError(Command.WRITE_TAG.name(), ErrorCode.ERR_PARAM.getMessage());
        }
    }

    private void reportWriteTagError(ErrorCode code, String message) {
        // Failure label WRITE_TAG, the same as the password-only variant.
        onGeneralError(Command.WRITE_TAG.name(), message);
    }

    private void notifyTagWritten(MemoryBank tagMemoryBank, int startWordPosition, List dataList) {
        // Identical to notifyTagWrittenAlt: the captured bank and start word are forwarded, and
        // the reply list is ignored.
        if (callback != null) {
            callback.didWriteTag(tagMemoryBank, startWordPosition);
        }
    }

    /**
     * Supplies the label strings for the generic success and error callbacks through name().
     * Renaming a constant changes the text that callers receive, so any caller that matches on
     * these strings must change with it.
     */
    enum Command {
        INITIALIZE,
        GET_FIRMWARE_VERSION,
        GET_BLE_FIRMWARE_VERSION,
        GET_DEVICE_INFORMATION,
        WRITE_EPC,
        READ_TAG,
        WRITE_TAG,
        READ_TAG_EX,
        WRITE_TAG_EX,
        SET_RF_POWER,
        GET_RF_POWER,
        SET_RF_SENSITIVITY,
        GET_RF_SENSITIVITY,
        SET_RX_DECODE,
        GET_RX_DECODE,
        SET_TRIGGER,
        GET_TRIGGER,
        SET_FREQUENCY,
        GET_FREQUENCY,
        SET_INVENTORY_ACTIVE_MODE,
        GET_INVENTORY_ACTIVE_MODE,
        START_INVENTORY,
        STOP_INVENTORY,
        START_INVENTORY_EX,
        GET_Q_VALUE,
        SET_Q_VALUE,
        SET_SESSION_AND_TARGET,
        GET_SESSION_AND_TARGET,
        SET_LINK_FREQUENCY,
        GET_LINK_FREQUENCY,
        GET_VIBRATOR_STATE,
        SET_VIBRATOR_STATE,
        GET_BUZZER_OPERATION_MODE,
        SET_BUZZER_OPERATION_MODE,
        CONTROL_BUZZER,
        SET_FILTER,
        GET_FILTER,
        GET_POST_DATA_DELIMITER,
        SET_POST_DATA_DELIMITER,
        GET_TAG_MEMORY_SELECTION,
        SET_TAG_MEMORY_SELECTION,
        GET_IO_STATE,
        SET_IO_STATE,
        GET_BLE_DEVICE_NAME,
        SET_BLE_DEVICE_NAME,
        GET_EVENT_TYPE,
        SET_EVENT_TYPE,
        SET_OUTPUT_INTERFACES,
        GET_OUTPUT_INTERFACES,
        SET_OUTPUT_INTERFACE,
        GET_OUTPUT_INTERFACE,
        SET_TAG_PRESENTED_REPEAT_INTERVAL,
        GET_TAG_PRESENTED_REPEAT_INTERVAL,
        SET_TAG_REMOVED_THRESHOLD,
        GET_TAG_REMOVED_THRESHOLD,
        GET_INVENTORY_ROUND_INTERVAL,
        SET_INVENTORY_ROUND_INTERVAL,
        GET_TAG_EVENT_INTERVAL,
        SET_TAG_EVENT_INTERVAL,
        SET_WIFI_SETTINGS,
        GET_INVENTORY_OPTION,
        SET_INVENTORY_OPTION,
        NEW_SEARCHING_TAG_CONDITION,
        APPEND_SEARCHING_TAG_CONDITION,
        EVENT,
        SET_PREFIX,
        GET_PREFIX,
        SET_SUFFIX,
        GET_SUFFIX,
        SET_TID_DELIMITER,
        GET_TID_DELIMITER,
        SET_SCAN_MODE,
        GET_SCAN_MODE,
        SET_TEXT_TAG_EVENT_TYPE,
        GET_TEXT_TAG_EVENT_TYPE,
        SET_COMMAND_TRIGGER,
        GET_COMMAND_TRIGGER,
        LOCK_TAG,
        KILL_TAG,
        SET_BARCODE_READ_FORMAT,
        GET_BARCODE_READ_FORMAT,
        GET_REMOTE_HOST,
        SET_REMOTE_HOST,
        GET_WIFI_MAC_ADDRESS
    }
}
