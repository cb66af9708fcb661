/*
 * Sends the gateway name as the GWCOMM text 1"name" and decodes nothing from the reply.
 */
package app.reader.command;

import protocol.CommandMode;
import protocol.Transport;
import com.util.exceptions.ErrorParameterException;

public class GatewayNameCommand extends ExtraCommand<Void>
{
    public GatewayNameCommand(byte address, String name)
    {
        // The name gw1 becomes the six-character text 1"gw1", so the payload is eight bytes.
        super(address, Transport.GWCOMM, CommandMode.DIRECT, "1\"" + name + "\"");
    }

    @Override
    protected Void decodeResponse(byte[] array) {
        return null;
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }
}
