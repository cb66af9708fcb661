/*
 * Puts a buzzer mode and an action into a CONTROL_BUZZER frame and returns no result from the
 * reply.
 */
package app.reader.command;

import protocol.BuzzerMode;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import com.dradador.parameters.BuzzerAction;
import com.util.exceptions.ErrorParameterException;

public class BuzzerCommand extends ResultCommand<Void>
{
    public BuzzerCommand(byte address, BuzzerMode mode, BuzzerAction action)
    {
        // The payload is exactly two bytes, mode first and action second; decodeResponse never
        // reads the reply content.
        super.frame = new DeviceFrame(
                address,
                CommandCode.CONTROL_BUZZER.getValue(),
                new byte[] { mode.getValue(), action.getValue() }
        );
    }

    @Override
    protected Void decodeResponse(byte[] array)
    {
        return null;
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }
}
