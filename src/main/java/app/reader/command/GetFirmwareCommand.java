/*
 * Asks for the firmware version with a one-byte GET_FIRMWARE payload and returns the reply bytes
 * as a string.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import protocol.VersionType;
import com.util.exceptions.ErrorParameterException;

public class GetFirmwareCommand extends ResultCommand<String>
{
    public GetFirmwareCommand(byte address)
    {
        super.frame = new DeviceFrame(
                address, CommandCode.GET_FIRMWARE.getValue(),
                new byte[] { VersionType.FIRMWARE.getValue() }
        );
    }

    @Override
    protected String decodeResponse(byte[] array) {
        // The whole reply array is decoded with the platform default charset; this method does not
        // trim or look for a terminator.
        return new String(array);
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }
}
