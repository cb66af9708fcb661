/*
 * Sends the fixed WIFI text command +CWQAP through ExtraCommand, so the payload is always eight
 * bytes, and decodes nothing from the reply.
 */
package app.reader.command;

import protocol.CommandMode;
import protocol.Transport;
import com.util.exceptions.ErrorParameterException;

public class WifiQuitCommand extends ExtraCommand<Void>
{
    public WifiQuitCommand(byte address)
    {
        super(address, Transport.WIFI, CommandMode.DIRECT, "+CWQAP");
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }

    @Override
    protected Void decodeResponse(byte[] array)
    {
        return null;
    }
}
