/*
 * Switches the reader's active mode and decodes the mode echoed in the reply's first byte. Any
 * mode not in the supported set is rejected before a frame is built.
 */
package app.reader.command;

import com.dradador.parameters.ActiveMode;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;

import java.util.Set;

public class SetActiveModeCommand extends ResultCommand<ActiveMode> {

    public SetActiveModeCommand(byte target, Set<ActiveMode> supportedActiveMode, ActiveMode activeMode) throws ErrorParameterException {

        // The exception message is only the mode's name, and frame stays unset, so no request is
        // built.
        if (!supportedActiveMode.contains(activeMode))
            throw new ErrorParameterException(activeMode.name());

        frame = new DeviceFrame(target, CommandCode.ACTIVE_MODE.getValue(), new byte[]{activeMode.getValue()});
    }

    @Override
    public ActiveMode decodeResponse(byte[] data) {
        return ActiveMode.getActiveMode(data[0]);
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
