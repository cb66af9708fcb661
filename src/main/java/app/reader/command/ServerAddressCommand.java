/*
 * Builds a GWCOMM text command beginning with V that either carries a server socket address or
 * only the numeric parameter. It packs the text into an EXTRA_COMMAND frame with the same header
 * layout ExtraCommand uses.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.CommandMode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import protocol.Transport;
import com.util.exceptions.ErrorParameterException;

import java.net.InetSocketAddress;

public class ServerAddressCommand extends ResultCommand<Void>
{
    public ServerAddressCommand(byte address, int sAddress, InetSocketAddress socketAddress)
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append('V');

        // With no socket address the text is V0, three commas and sAddress; sAddress 3 gives
        // V0,,,3.
        if(socketAddress == null)
        {
            stringBuilder.append("0,,,").append(sAddress);
        }
        else
        {
            // Otherwise the text is V1 followed by host address, port and sAddress, separated by
            // commas; replace removes the slash that InetAddress.toString puts before the address.
            stringBuilder.append(1).append(",")
                    .append(socketAddress.getAddress().toString().replace("/","")).append(",")
                    .append(socketAddress.getPort()).append(",")
                    .append(sAddress);
        }

        // Two header bytes come first, transport then mode, and the text length is taken from the
        // builder's character count. V0,,,3 has six characters, so data is eight bytes.
        byte[] data = new byte[2 + stringBuilder.length()];
        data[0] = Transport.GWCOMM.getValue();
        data[1] = CommandMode.DIRECT.getValue();

        System.arraycopy(stringBuilder.toString().getBytes(), 0, data, 2, stringBuilder.length());

        super.frame = new DeviceFrame(
                address,
                CommandCode.EXTRA_COMMAND.getValue(),
                data
        );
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
