/*
 * Sends a direct GWCOMM command of 'R' followed by '1' to enable or '0' to disable; the reply is
 * not decoded.
 */
package app.reader.command;

import com.util.exceptions.ErrorParameterException;
import protocol.CommandMode;
import protocol.Transport;

public class SetWorkModeCommand extends ExtraCommand<Void> {

    public SetWorkModeCommand(byte target, boolean enable) {
        // Character.toString turns this into string concatenation, so the char is appended as
        // text: true gives "R1".
        super(target, Transport.GWCOMM, CommandMode.DIRECT, Character.toString('R') + (enable ? '1' : '0'));
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }


    @Override
    protected Void decodeResponse(byte[] data) {
        return null;
    }

}
