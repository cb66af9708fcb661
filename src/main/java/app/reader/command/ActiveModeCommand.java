/*
 * Builds a two-byte ACTIVE_MODE frame from an ActiveMode value and a tag event, and turns the
 * first reply byte back into an ActiveMode.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import com.dradador.parameters.ActiveMode;
import com.dradador.parameters.event.BaseTagEvent;
import com.util.exceptions.ErrorParameterException;

public class ActiveModeCommand extends ResultCommand<ActiveMode>
{
    public ActiveModeCommand(byte address, ActiveMode mode, BaseTagEvent event)
    {
        byte[] data = new byte[2];
        data[0] = mode.getValue();
        // Only the first byte of the event's encoding is sent, so the payload stays two bytes
        // whatever toBytes() returns.
        data[1] = event.toBytes()[0];
        super.frame = new DeviceFrame(
                address, CommandCode.ACTIVE_MODE.getValue(),
                data
        );
    }

    @Override
    public ActiveMode decodeResponse(byte[] array)
    {
        // Reads only the first reply byte; an empty array throws ArrayIndexOutOfBoundsException.
        return ActiveMode.getActiveMode(array[0]);
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }
}
