/*
 * Drives a UHF reader by building command objects, attaching listeners to them and handing them to
 * the inherited send or sendCommandList. Each getter sends one ReadEepromCommand wrapping a
 * parameter object tied to the shared memory field, and on success passes the decoded value to
 * callback if one is set. Each setter queues a deque of commands, mostly from
 * WriteEepromCommand.buildCommands and sometimes led by a read or followed by a mode command. Only
 * the last command gets the success listener, so a setter reports success once, under its Command
 * name. Most builders catch ErrorParameterException thrown while building, report it through
 * onGeneralError and send nothing.
 */
package com.dradador;

import protocol.ErrorCode;
import app.reader.command.ActiveModeCommand;
import app.reader.command.ReadEepromCommand;
import app.reader.command.ReadTagCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.WriteEepromCommand;
import app.reader.command.WriteTagCommand;
import reader.message.PasswordCommand;
import app.device.param.ActiveModeFilterSetting;
import app.device.param.ActiveModeSetting;
import app.device.param.BarcodeFormatParam;
import app.device.param.KeyboardSimulationParam;
import app.device.param.PostDataDelimiterParam;
import app.device.param.RepeatCountMaxParam;
import app.device.param.TagDataEncodeParam;
import app.device.param.TagEventSetting;
import app.device.param.TagMemoryParam;
import app.transport.ResponseHandler;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.dradador.transport.Transport;
import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.BarcodeFormat;
import com.dradador.parameters.KeyboardSimulation;
import com.dradador.parameters.OutputInterface;
import com.dradador.parameters.PostDataDelimiter;
import com.dradador.parameters.TagDataEncodeType;
import com.dradador.parameters.TagMemory;
import com.dradador.parameters.b2e.BaseTagData;
import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.event.TagPresentedEventEx;
import com.util.exceptions.ErrorParameterException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Set;

public class MU400H extends UHFDevice {

    /**
     * Keyboard simulation choices this model accepts. KeyboardSimulationParam receives this set on
     * both reads and writes, so getOutputInterfaces and setOutputInterfaces work from the same
     * list.
     */
    private static final EnumSet<KeyboardSimulation> keyboardSimulations = EnumSet.of(KeyboardSimulation.HID_KEYBOARD, KeyboardSimulation.DISABLE);
    /**
     * Only the combined HID and VCOM output is listed here. It is passed to
     * KeyboardSimulationParam alongside the simulation set.
     */
    private static final EnumSet<OutputInterface> outputInterfaces = EnumSet.of(OutputInterface.HID_N_VCOM);
    /**
     * Shared by getInventoryActiveMode, through ActiveModeFilterSetting, and by
     * setInventoryActiveMode, through SetActiveModeCommand, so reads and writes of the inventory
     * mode use one set.
     */
    private static final EnumSet<ActiveMode> inventoryActiveModes = EnumSet.of(
            ActiveMode.READ,
            ActiveMode.COMMAND,
            ActiveMode.TAG_ANALYSIS,
            ActiveMode.CUSTOMIZED_READ,
            ActiveMode.DEACTIVATE,
            ActiveMode.REACTIVATE,
            ActiveMode.DEACTIVATE_USER_BANK,
            ActiveMode.REACTIVATE_USER_BANK
    );
    /**
     * Event types handed to TagEventSetting in both getEventType and setEventType.
     */
    private static final EnumSet<BaseTagEvent.EventType> eventTypes = EnumSet.of(
            BaseTagEvent.EventType.TAG_PRESENTED_EVENT,
            BaseTagEvent.EventType.TAG_PRESENTED_EVENT_EX
    );
    /**
     * Package-private and built from a USB device; the public constructor takes an existing
     * Transport instead.
     */
    MU400H(Context context, UsbDevice device) {
        super(context, device);
    }
    public MU400H(Transport transport) {
        super(transport);
    }

    /**
     * Sends a single WriteTagCommand whose PasswordCommand carries a null password. Success and
     * failure are both reported under WRITE_TAG_EX. If any constructor throws
     * ErrorParameterException, send is never reached and the message goes to onGeneralError.
     */
    public void writeTagEx(BaseTagData writeTag) {
        try {
            PasswordCommand passwordCommand = new PasswordCommand(null, new PasswordCommand.EmptyPayload());
            ResponseHandler command = new WriteTagCommand((byte) 0, passwordCommand, writeTag);
            // The casts give each method reference its target listener interface and result type,
            // since the command is held as a plain ResponseHandler.
            command.addSuccessListener((ResponseHandler.SuccessListener<Void>) this::onWriteTagExDone);
            command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportWriteTagExError);
            send(command);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.WRITE_TAG_EX.name(), e.getMessage());
        }
    }
    /**
     * Same flow as the no-password overload with the caller's password placed in the
     * PasswordCommand. Its success handler, onWriteTagExCompleted, reports exactly as
     * onWriteTagExDone does.
     */
    public void writeTagEx(String password, BaseTagData writeTag) {
        try {
            PasswordCommand passwordCommand = new PasswordCommand(password, new PasswordCommand.EmptyPayload());
            ResponseHandler command = new WriteTagCommand((byte) 0, passwordCommand, writeTag);
            command.addSuccessListener((ResponseHandler.SuccessListener<Void>) this::onWriteTagExCompleted);
            command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportWriteTagExError);
            send(command);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.WRITE_TAG_EX.name(), e.getMessage());
        }
    }
    /**
     * The Void result is ignored; only the command name is reported.
     */
    private void onWriteTagExCompleted(Object o) {
        onGeneralSuccess(Command.WRITE_TAG_EX.name());
    }
    private void onWriteTagExDone(Object o) {
        onGeneralSuccess(Command.WRITE_TAG_EX.name());
    }
    private void reportWriteTagExError(ErrorCode errorCode, String message) {
        onGeneralError(Command.WRITE_TAG_EX.name(), message);
    }

    /**
     * The isWriteToEeprom flag is passed straight to the read command. On success, the count
     * decoded into RepeatCountMaxParam goes to didGetTagPresentedRepeatInterval.
     */
    public void getTagPresentedRepeatInterval(boolean isWriteToEeprom) {
        ResponseHandler command =
                new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new RepeatCountMaxParam(memory));
        command.addSuccessListener((ResponseHandler.SuccessListener<RepeatCountMaxParam>) this::notifyTagPresentedRepeatInterval);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetTagPresentedRepeatIntervalError);
        send(command);
    }
    private void notifyTagPresentedRepeatInterval(RepeatCountMaxParam repeatParam) {
        if (callback != null) callback.didGetTagPresentedRepeatInterval(repeatParam.getCount());
    }
    public void setTagPresentedRepeatInterval(boolean isWriteToEeprom, int value) {
        try {
            // buildCommands may yield several writes for one value, for example two for a value
            // spanning two blocks. Each write reports failure under
            // SET_TAG_PRESENTED_REPEAT_INTERVAL, and only the last reports success.
            Deque<WriteEepromCommand<?>> commands = WriteEepromCommand.buildCommands((byte) 0, isWriteToEeprom,
                    new RepeatCountMaxParam(memory, value));
            for (WriteEepromCommand command : commands) {
                command.addFailureListener(this::forwardSetTagPresentedRepeatIntervalError);
            }
            // getLast is the final write in send order. It throws NoSuchElementException if
            // buildCommands returns an empty deque.
            WriteEepromCommand command = commands.getLast();
            command.addSuccessListener(this::onSetTagPresentedRepeatIntervalDone);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), e.getMessage());
        }
    }
    private void onSetTagPresentedRepeatIntervalDone(Object o) {
        onGeneralSuccess(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name());
    }
    /**
     * Failure forwarders ignore the sender and pass only the message on, under the fixed Command
     * name.
     */
    private void forwardSetTagPresentedRepeatIntervalError(Object commandSender, String errorMessage) {
        onGeneralError(Command.SET_TAG_PRESENTED_REPEAT_INTERVAL.name(), errorMessage);
    }
    private void reportGetTagPresentedRepeatIntervalError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_TAG_PRESENTED_REPEAT_INTERVAL.name(), message);
    }
    private void reportReadTagExError(ErrorCode errorCode, String message) {
        onGeneralError(Command.READ_TAG_EX.name(), message);
    }
    private void forwardSetFilterError(Object commandSender, String errorMessage) {
        onGeneralError(Command.SET_FILTER.name(), errorMessage);
    }
    private void forwardSetEventTypeError(Object commandSender, String errorMessage) {
        onGeneralError(Command.SET_EVENT_TYPE.name(), errorMessage);
    }
    private void forwardSetInventoryActiveModeError(Object commandSender, String errorMessage) {
        onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), errorMessage);
    }
    private void onSetInventoryActiveModeDone(Object o) {
        onGeneralSuccess(Command.SET_INVENTORY_ACTIVE_MODE.name());
    }


    private void reportGetPostDataDelimiterError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_POST_DATA_DELIMITER.name(), message);
    }
    public void getPostDataDelimiter(boolean isWriteToEeprom) {
        ResponseHandler command =
                new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new PostDataDelimiterParam(memory));
        command.addSuccessListener((ResponseHandler.SuccessListener<PostDataDelimiterParam>) this::notifyPostDataDelimiter);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetPostDataDelimiterError);
        send(command);
    }
    private void notifyPostDataDelimiter(PostDataDelimiterParam delimiterParam) {
        if (callback != null) {
            callback.didGetPostDataDelimiter(delimiterParam.getDelimiters());
        }
    }
    private void forwardSetPostDataDelimiterError(Object commandSender, String errorMessage) {
        onGeneralError(Command.SET_POST_DATA_DELIMITER.name(), errorMessage);
    }
    /**
     * A TagMemoryParam read is queued before the delimiter writes, and all of them share the
     * isWriteToEeprom flag. Every command reports failure under SET_POST_DATA_DELIMITER, and
     * success comes only from the last write. This method has no ErrorParameterException handler.
     */
    public void setPostDataDelimiter(boolean isWriteToEeprom, Set<PostDataDelimiter> delimiters) {
        PostDataDelimiterParam delimiterParam = new PostDataDelimiterParam(memory, delimiters);
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        ReadEepromCommand<TagMemoryParam> readCommand = new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new TagMemoryParam(memory, false));
        commands.add(readCommand);
        commands.addAll(WriteEepromCommand.buildCommands((byte) 0, isWriteToEeprom, delimiterParam));
        for (ResponseHandler command : commands) {
            command.addFailureListener(this::forwardSetPostDataDelimiterError);
        }
        ResponseHandler command = commands.getLast();
        command.addSuccessListener(this::onSetPostDataDelimiterDone);
        sendCommandList(commands);
    }
    private void onSetPostDataDelimiterDone(Object o) {
        onGeneralSuccess(Command.SET_POST_DATA_DELIMITER.name());
    }


    private void reportGetTagMemorySelectionError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_TAG_MEMORY_SELECTION.name(), message);
    }
    public void getTagMemorySelection(boolean isWriteToEeprom) {
        ResponseHandler command =
                new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new TagMemoryParam(memory, false));
        command.addSuccessListener((ResponseHandler.SuccessListener<TagMemoryParam>) this::notifyTagMemorySelection);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetTagMemorySelectionError);
        send(command);
    }
    private void notifyTagMemorySelection(TagMemoryParam tagMemoryParam) {
        if (callback != null) callback.didGetTagMemorySelection(tagMemoryParam.getMemories());
    }
    private void forwardSetTagMemorySelectionError(Object commandSender, String errorMessage) {
        onGeneralError(Command.SET_TAG_MEMORY_SELECTION.name(), errorMessage);
    }
    public void setTagMemorySelection(boolean isWriteToEeprom, Set<TagMemory> tagMemories) {
        try {
            // The new parameter is built before the deque, so an invalid selection throws before
            // any command exists.
            TagMemoryParam tagMemoryParam = new TagMemoryParam(memory, tagMemories, false);
            Deque<ResponseHandler> commands = new ArrayDeque<>();
            // The leading read uses a fresh TagMemoryParam carrying no selection, separate from
            // the one being written.
            ReadEepromCommand<TagMemoryParam> readCommand = new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new TagMemoryParam(memory, false));
            commands.add(readCommand);
            commands.addAll(WriteEepromCommand.buildCommands((byte) 0, isWriteToEeprom, tagMemoryParam));
            for (ResponseHandler command : commands) {
                command.addFailureListener(this::forwardSetTagMemorySelectionError);
            }
            ResponseHandler command = commands.getLast();
            command.addSuccessListener(this::onSetTagMemorySelectionDone);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.SET_TAG_MEMORY_SELECTION.name(), e.getMessage());
        }
    }
    private void onSetTagMemorySelectionDone(Object o) {
        onGeneralSuccess(Command.SET_TAG_MEMORY_SELECTION.name());
    }


    /**
     * ActiveModeFilterSetting is given the inventoryActiveModes set, and its decoded mode is
     * passed to didGetInventoryActiveMode.
     */
    public void getInventoryActiveMode(boolean isWriteToEeprom) {
        ResponseHandler command =
                new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new ActiveModeFilterSetting(memory, inventoryActiveModes));
        command.addSuccessListener((ResponseHandler.SuccessListener<ActiveModeFilterSetting>) this::notifyInventoryActiveMode);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetInventoryActiveModeError);
        send(command);
    }
    private void notifyInventoryActiveMode(ActiveModeFilterSetting activeModeFilterSetting) {
        if (callback != null) {
            callback.didGetInventoryActiveMode(activeModeFilterSetting.getMode());
        }
    }
    private void reportGetInventoryActiveModeError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_INVENTORY_ACTIVE_MODE.name(), message);
    }
    /**
     * The queue depends on the flag. With false it holds a WriteEepromCommand of
     * ActiveModeSetting, whose own flag is false, followed by SetActiveModeCommand. With true it
     * holds only SetActiveModeCommand.
     */
    public void setInventoryActiveMode(boolean isWriteToEeprom, ActiveMode activeMode) {
        try {
            Deque<ResponseHandler> commands = new ArrayDeque<>();
            if (!isWriteToEeprom) {
                commands.add(new WriteEepromCommand<>((byte) 0, false, new ActiveModeSetting(memory, activeMode)));
            }
            commands.add(new SetActiveModeCommand((byte) 0, inventoryActiveModes, activeMode));

            for (ResponseHandler command : commands) {
                command.addFailureListener(this::forwardSetInventoryActiveModeError);
            }

            // SetActiveModeCommand is queued last in both branches, so it alone carries the
            // success listener.
            ResponseHandler command = commands.getLast();
            command.addSuccessListener(this::onSetInventoryActiveModeDone);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), e.getMessage());
        }
    }


    private void reportGetFilterError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_FILTER.name(), message);
    }
    /**
     * The read decodes a TagDataEncodeParam, and its encode types are passed to didGetFilter.
     */
    public void getFilter(boolean isWriteToEeprom) {
        ResponseHandler command =
                new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new TagDataEncodeParam(memory, false));
        command.addSuccessListener((ResponseHandler.SuccessListener<TagDataEncodeParam>) this::notifyFilter);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetFilterError);
        send(command);
    }
    private void notifyFilter(TagDataEncodeParam tagDataEncodeParam) {
        if (callback != null) callback.didGetFilter(tagDataEncodeParam.getEncodeTypes());
    }
    public void setFilter(boolean isWriteToEeprom, Set<TagDataEncodeType> encodeTypes) {
        try {
            // The encode-type set is wrapped in a TagDataEncodeParam and split by buildCommands.
            // Failure listeners go on every write and the success listener on the last.
            Deque<WriteEepromCommand<?>> commands = WriteEepromCommand.buildCommands((byte) 0, isWriteToEeprom,
                    new TagDataEncodeParam(memory, encodeTypes, false));
            for (WriteEepromCommand command : commands) {
                command.addFailureListener(this::forwardSetFilterError);
            }
            WriteEepromCommand command = commands.getLast();
            command.addSuccessListener(this::onSetFilterDone);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.SET_FILTER.name(), e.getMessage());
        }
    }
    private void onSetFilterDone(Object o) {
        onGeneralSuccess(Command.SET_FILTER.name());
    }



    private void reportGetEventTypeError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_EVENT_TYPE.name(), message);
    }
    public void getEventType(boolean isWriteToEeprom) {
        ResponseHandler command =
                new ReadEepromCommand<>((byte)0, isWriteToEeprom, new TagEventSetting(memory, eventTypes, false));
        command.addSuccessListener((ResponseHandler.SuccessListener<TagEventSetting>) this::notifyEventType);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetEventTypeError);
        send(command);
    }
    private void notifyEventType(TagEventSetting setting) {
        if (callback != null) callback.didGetEventType(setting.getEvent());
    }
    /**
     * Accepts any BaseTagEvent subtype. The event is written through TagEventSetting together with
     * eventTypes, and the writes follow the same first-to-last listener pattern as the other
     * setters.
     */
    public <T extends BaseTagEvent> void setEventType(boolean isWriteToEeprom, T event) {
        try {
            Deque<WriteEepromCommand<?>> commands = WriteEepromCommand.buildCommands((byte) 0, isWriteToEeprom,
                    new TagEventSetting(memory, eventTypes, event, false));
            for (WriteEepromCommand command : commands) {
                command.addFailureListener(this::forwardSetEventTypeError);
            }
            WriteEepromCommand command = commands.getLast();
            command.addSuccessListener(this::onSetEventTypeDone);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.SET_EVENT_TYPE.name(), e.getMessage());
        }
    }
    private void onSetEventTypeDone(Object o) {
        onGeneralSuccess(Command.SET_EVENT_TYPE.name());
    }
    private void forwardSetBarcodeReadFormatError(Object commandSender, String errorMessage) {
        onGeneralError(Command.SET_BARCODE_READ_FORMAT.name(), errorMessage);
    }
    private void onSetBarcodeReadFormatDone(Object o) {
        onGeneralSuccess(Command.SET_BARCODE_READ_FORMAT.name());
    }

    private void reportGetBarcodeReadFormatError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_BARCODE_READ_FORMAT.name(), message);
    }
    /**
     * On success, the format decoded into BarcodeFormatParam goes to didGetBarcodeReadFormat.
     */
    public void getBarcodeReadFormat(boolean isWriteToEeprom) {
        ResponseHandler command =
                new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new BarcodeFormatParam(memory));
        command.addSuccessListener((ResponseHandler.SuccessListener<BarcodeFormatParam>) this::notifyBarcodeReadFormat);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetBarcodeReadFormatError);
        send(command);
    }
    private void notifyBarcodeReadFormat(BarcodeFormatParam formatParam) {
        if (callback != null) callback.didGetBarcodeReadFormat(formatParam.getFormat());
    }
    /**
     * The leading read and each write report failure as SET_BARCODE_READ_FORMAT. Only the last write
     * reports success.
     */
    public void setBarcodeReadFormat(boolean isWriteToEeprom, BarcodeFormat barcodeFormat) {
        Deque<ResponseHandler> commands = new ArrayDeque<>();
        // The stored byte is read first, so the write keeps its upper bits.
        commands.add(new ReadEepromCommand<>((byte) 0, isWriteToEeprom, new BarcodeFormatParam(memory)));
        // The read parameter carries no format, while the write parameter carries the new
        // barcodeFormat. Both use the same flag.
        commands.addAll(WriteEepromCommand.buildCommands((byte) 0, isWriteToEeprom,
                new BarcodeFormatParam(memory, barcodeFormat)));
        for (ResponseHandler command : commands) {
            command.addFailureListener(this::forwardSetBarcodeReadFormatError);
        }
        ResponseHandler command = commands.getLast();
        command.addSuccessListener(this::onSetBarcodeReadFormatDone);
        sendCommandList(commands);
    }

    /**
     * Sends one ReadTagCommand with a null password. A successful read delivers BaseTagData to
     * didReadTagEx through notifyTagRead.
     */
    public void readTagEx() {
        try {
            PasswordCommand passwordCommand = new PasswordCommand(null, new PasswordCommand.EmptyPayload());
            ResponseHandler command = new ReadTagCommand((byte) 0, passwordCommand);
            command.addSuccessListener((ResponseHandler.SuccessListener<BaseTagData>) this::notifyTagRead);
            command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportReadTagExFailure);
            send(command);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.READ_TAG_EX.name(), e.getMessage());
        }
    }
    /**
     * Differs from the no-argument overload only in the password it sends and in its handler pair,
     * notifyTagData and reportReadTagExError, which report the same way.
     */
    public void readTagEx(String accessPassword) {
        try {
            PasswordCommand passwordCommand = new PasswordCommand(accessPassword, new PasswordCommand.EmptyPayload());
            ResponseHandler command = new ReadTagCommand((byte) 0, passwordCommand);
            command.addSuccessListener((ResponseHandler.SuccessListener<BaseTagData>) this::notifyTagData);
            command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportReadTagExError);
            send(command);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.READ_TAG_EX.name(), e.getMessage());
        }
    }
    private void notifyTagRead(BaseTagData tagData) {
        if (callback != null) callback.didReadTagEx(tagData);
    }
    private void notifyTagData(BaseTagData tagData) {
        if (callback != null) callback.didReadTagEx(tagData);
    }
    private void reportReadTagExFailure(ErrorCode errorCode, String message) {
        onGeneralError(Command.READ_TAG_EX.name(), message);
    }

    /**
     * The parameter is built with both allowed sets, so decoding works from the simulations and
     * interfaces this model lists.
     */
    public void getOutputInterfaces(boolean isWriteToEeprom) {
        ResponseHandler command = new ReadEepromCommand<>(
                (byte) 0,
                isWriteToEeprom,
                new KeyboardSimulationParam(memory, keyboardSimulations, outputInterfaces)
        );
        command.addSuccessListener((ResponseHandler.SuccessListener<KeyboardSimulationParam>) this::notifyOutputInterfaces);
        command.addFailureListener((ResponseHandler.FailureListener<ErrorCode>) this::reportGetOutputInterfacesError);
        send(command);
    }
    /**
     * getConfig is read only when a callback is set. The config is split into its simulation and
     * interface set for didGetOutputInterfaces.
     */
    private void notifyOutputInterfaces(KeyboardSimulationParam param) {
        if (callback != null) {
            KeyboardSimulationParam.KeyboardOutputConfig outputConfig = param.getConfig();
            callback.didGetOutputInterfaces(outputConfig.getSimulation(), outputConfig.getInterfaces());
        }
    }
    private void reportGetOutputInterfacesError(ErrorCode errorCode, String message) {
        onGeneralError(Command.GET_OUTPUT_INTERFACES.name(), message);
    }
    public void setOutputInterfaces(boolean isWriteToEeprom, KeyboardSimulation keyboardSimulation, Set<OutputInterface> interfaces) {
        try {
            Deque<WriteEepromCommand<?>> commands = WriteEepromCommand.buildCommands(
                    (byte) 0,
                    isWriteToEeprom,
                    new KeyboardSimulationParam(memory, keyboardSimulations, outputInterfaces, keyboardSimulation, interfaces)
            );
            WriteEepromCommand command = commands.getLast();
            command.addSuccessListener(this::onSetOutputInterfacesDone);
            // Failure listeners are attached through forwardErrors with the command name and the
            // whole deque, instead of a loop as in the other setters. The success listener was
            // already placed on the last write.
            forwardErrors(Command.SET_OUTPUT_INTERFACES.name(), commands);
            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.SET_OUTPUT_INTERFACES.name(), e.getMessage());
        }
    }
    private void onSetOutputInterfacesDone(Object o) {
        onGeneralSuccess(Command.SET_OUTPUT_INTERFACES.name());
    }

    /**
     * Queues two commands in fixed order: a write of the encode types, then an ActiveModeCommand
     * switching to READ. The mode command is last, so its success is what reports
     * START_INVENTORY_EX.
     */
    public void startInventoryEx(Set<TagDataEncodeType> tagDataTypeSet) {
        try {
            Deque<ResponseHandler> commands = new ArrayDeque<>();

            // Unlike the setters, this has no caller flag; true is fixed for this write.
            WriteEepromCommand<TagDataEncodeParam> setFidCommand =
                    new WriteEepromCommand<>((byte) 0, true, new TagDataEncodeParam(memory, tagDataTypeSet, false));
            commands.add(setFidCommand);

            // A new TagPresentedEventEx built with no arguments is passed with the READ mode.
            TagPresentedEventEx tagPresentedEventEx = new TagPresentedEventEx();
            ActiveModeCommand activeModeCommand =
                    new ActiveModeCommand((byte)0, ActiveMode.READ, tagPresentedEventEx);
            commands.add(activeModeCommand);

            ResponseHandler command = commands.getLast();
            command.addSuccessListener(this::onStartInventoryExDone);
            forwardErrors(Command.START_INVENTORY_EX.name(), commands);

            sendCommandList(commands);
        } catch (ErrorParameterException e) {
            onGeneralError(Command.START_INVENTORY_EX.name(), e.getMessage());
        }
    }
    private void onStartInventoryExDone(Object o) {
        onGeneralSuccess(Command.START_INVENTORY_EX.name());
    }

}
