/*
 * Changes how a TS100 reader reads and sets its inventory active mode, accepting every
 * `ActiveMode` value. The getter reads EEPROM through an unrestricted filter and reports the mode
 * to `callback`. The setter writes EEPROM first outside command mode, then sends the live mode
 * command. Errors on either path are reported under their `Command` name through `onGeneralError`.
 */
package com.dradador;

import app.device.param.ActiveModeFilterSetting;
import app.device.param.ActiveModeSetting;
import app.reader.command.ReadEepromCommand;
import app.reader.command.SetActiveModeCommand;
import app.reader.command.WriteEepromCommand;
import app.transport.ResponseHandler;
import protocol.ErrorCode;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.dradador.parameters.ActiveMode;
import com.dradador.transport.Transport;
import com.util.exceptions.ErrorParameterException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

public class TS100A extends TS100 {
    /**
     * Passed to both the EEPROM filter and `SetActiveModeCommand`, so every `ActiveMode` value can
     * be read back and set.
     */
    private static final EnumSet<ActiveMode> allActiveModes =
            EnumSet.allOf(ActiveMode.class);

    //region GET
    @Override
    public void getInventoryActiveMode(boolean isCommandMode) {
        // Unlike the other getters, failures go to a dedicated listener, which tags them as
        // GET_INVENTORY_ACTIVE_MODE.
        ResponseHandler<ActiveModeFilterSetting> command =
                new ReadEepromCommand<>((byte) 0, isCommandMode,
                        new ActiveModeFilterSetting(memory, allActiveModes));
        command.addSuccessListener(this::onInventoryActiveMode);
        command.addFailureListener(this::reportGetInventoryActiveModeError);
        send(command);
    }
    //endregion GET

    //region SET
    @Override
    public void setInventoryActiveMode(boolean isCommand, ActiveMode activeMode) {
        try {
            Deque<ResponseHandler> commands = new ArrayDeque<>();
            // Example: `isCommand` false queues an EEPROM write followed by the live command; true
            // queues only the live command.
            if (!isCommand) {
                commands.add(new WriteEepromCommand<>(
                        (byte) 0, false,
                        new ActiveModeSetting(memory, activeMode)));
            }
            commands.add(new SetActiveModeCommand(
                    (byte) 0, allActiveModes, activeMode));
            // Each command reports failure under SET_INVENTORY_ACTIVE_MODE, but only the last
            // reports success, so the caller hears success once per call.
            for (ResponseHandler command : commands) {
                command.addFailureListener(this::forwardSetInventoryActiveModeError);
            }
            commands.getLast().addSuccessListener(this::onSetInventoryActiveModeDone);
            sendCommandList(commands);
        }
        catch (ErrorParameterException e) {
            // A build error stops the method before anything is queued and is reported with the
            // exception's message.
            onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), e.getMessage());
        }
    }
    //endregion SET

    //region INTERNAL
    private void reportGetInventoryActiveModeError(ErrorCode result, String errMsg) {
        onGeneralError(Command.GET_INVENTORY_ACTIVE_MODE.name(), errMsg);
    }

    private void onInventoryActiveMode(ActiveModeFilterSetting activeMode) {
        if (callback != null) {
            callback.didGetInventoryActiveMode(activeMode.getMode());
        }
    }

    private void forwardSetInventoryActiveModeError(Object result, String errMsg) {
        onGeneralError(Command.SET_INVENTORY_ACTIVE_MODE.name(), errMsg);
    }

    private void onSetInventoryActiveModeDone(Object result) {
        onGeneralSuccess(Command.SET_INVENTORY_ACTIVE_MODE.name());
    }
    //endregion INTERNAL

    TS100A(Transport transport) {
        super(transport);
    }

    public TS100A(Context context, BaseDeviceInfo deviceInfo) {
        super(context, deviceInfo);
    }

    public TS100A(BaseDeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    public TS100A(Context context, UsbDevice usbDevice) {
        super(context, usbDevice);
    }
}
