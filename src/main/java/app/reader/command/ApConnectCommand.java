/*
 * Sends a GWCOMM text command of the form A"ssid","password" through ExtraCommand and decodes
 * nothing from the reply.
 */
package app.reader.command;

import protocol.CommandMode;
import protocol.Transport;
import com.util.exceptions.ErrorParameterException;

public class ApConnectCommand extends ExtraCommand<Void>
{
    public ApConnectCommand(byte address, String ssid, String password)
    {
        // The values go between the literal quotes as given; ssid net and password pw give
        // A"net","pw".
        super(address, Transport.GWCOMM, CommandMode.DIRECT, "A\"" + ssid + "\",\"" + password + "\"");
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }

    @Override
    protected Void decodeResponse(byte[] array) throws ErrorParameterException
    {
        return null;
    }

}
