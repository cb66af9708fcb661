/*
 * Sends a WIFI-transport text command that sets DHCP, choosing one of two fixed strings.
 */
package app.reader.command;

import protocol.CommandMode;
import protocol.Transport;
import com.util.exceptions.ErrorParameterException;

public class DhcpCommand extends ExtraCommand<Void>
{
    public DhcpCommand(byte address, boolean isCheck)
    {
        // isCheck true sends +CWDHCP=1,1 and false sends +CWDHCP=1,0; only the last digit differs.
        super(address, Transport.WIFI, CommandMode.DIRECT, isCheck ? "+CWDHCP=1,1" : "+CWDHCP=1,0");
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
