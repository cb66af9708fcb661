/*
 * Base class for commands sent as text inside an EXTRA_COMMAND frame. Subclasses pass a transport,
 * a mode and a command string, and this constructor builds the frame they all share.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.CommandMode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import protocol.Transport;

public abstract class ExtraCommand<T> extends ResultCommand<T>
{
    public ExtraCommand(byte address, Transport type, CommandMode mode, String command)
    {
        // Two header bytes, then the command text's encoded bytes.
        byte[] text = command.getBytes();
        byte[] data = new byte[2 + text.length];
        data[0] = type.getValue();
        data[1] = mode.getValue();

        System.arraycopy(text, 0, data, 2, text.length);

        super.frame = new DeviceFrame(
                address,
                CommandCode.EXTRA_COMMAND.getValue(),
                data
        );
    }
}
