/*
 * Queries a MAC address over the GWCOMM transport and returns the first comma-separated field of
 * the reply.
 */
package app.reader.command;

import com.util.exceptions.ErrorParameterException;
import protocol.CommandMode;
import protocol.Transport;

public class GetMacAddressCommand extends ExtraCommand<String> {
    public GetMacAddressCommand(byte target) {
        super(target, Transport.GWCOMM, CommandMode.DIRECT, String.valueOf('@'));
    }

    @Override
    protected String decodeResponse(byte[] data) throws ErrorParameterException {
        // Null replies and replies under 17 bytes are rejected before splitting; a longer reply is
        // cut at its first comma.
        if (data == null || data.length < 17)
            throw new ErrorParameterException("MacAddress length Error");

        return new String(data).split(",")[0];
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
