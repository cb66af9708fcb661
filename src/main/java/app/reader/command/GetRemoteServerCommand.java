/*
 * Reads the remote-server settings from a GWCOMM device and turns fields 6 to 8 of its
 * comma-separated reply into a connection timeout plus a resolved socket address.
 */
package app.reader.command;

import com.util.exceptions.ErrorParameterException;
import protocol.CommandMode;
import protocol.Transport;
import reader.message.transport.RemoteHostConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class GetRemoteServerCommand extends ExtraCommand<RemoteHostConfig.AddressParam> {

    public GetRemoteServerCommand(byte target) {
        super(target, Transport.GWCOMM, CommandMode.DIRECT, Character.toString('P') + "\u0010");
    }

    @Override
    protected RemoteHostConfig.AddressParam decodeResponse(byte[] data) throws ErrorParameterException {
        try {
            String msg = new String(data);
            String[] msgArray = msg.split(",");

            //[6]:RemoteHostAddress
            //[7]:RemoteHostPort
            //[8]:RemoteConnectionTimeout
            String remoteHostName = msgArray[6];
            // A non-numeric port or timeout throws NumberFormatException, which the catch below
            // does not take, so it reaches the caller.
            int port = Integer.parseInt(msgArray[7]);
            int timeout = Integer.parseInt(msgArray[8]);

            // Timeouts up to 7 pass; 8 or more raise ErrorParameterException, which is also not
            // caught here.
            if(timeout > 7){
                throw new ErrorParameterException("Remote Server Connection Timeout Over Specification");
            }
            // InetAddress.getByName may block on a DNS lookup when the field holds a host name.
            return new RemoteHostConfig.AddressParam(timeout, new InetSocketAddress(InetAddress.getByName(remoteHostName), port));
        } catch (ArrayIndexOutOfBoundsException | UnknownHostException e) {
            e.printStackTrace();
        }
        // A reply with fewer than nine fields or an unresolvable host ends here with null.
        return null;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
