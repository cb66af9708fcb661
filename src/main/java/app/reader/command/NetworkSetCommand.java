/*
 * Sends static network settings as one GWCOMM text command: S followed by IP, mask, gateway and
 * two DNS values, separated by commas.
 */
package app.reader.command;

import protocol.CommandMode;
import protocol.Transport;
import com.util.exceptions.ErrorParameterException;

public class NetworkSetCommand extends ExtraCommand<Void>
{
    public NetworkSetCommand(byte address, String ip, String mask, String gateway, String dns1, String dns2)
    {
        super(
                address, Transport.GWCOMM, CommandMode.DIRECT,
                "S" + ip + "," + mask + "," + gateway + "," + dns1 + "," + dns2
        );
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
