/*
 * Sends a two-byte INVENTORY_TAG_OPTION frame, a leading 0x01 followed by the option value, and
 * decodes nothing from the reply.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import com.dradador.parameters.InventoryOption;
import com.util.exceptions.ErrorParameterException;

public class InventoryOptionCommand extends ResultCommand<Void>
{
    public InventoryOptionCommand(byte address, InventoryOption option)
    {
        super.frame = new DeviceFrame(
                address,
                CommandCode.INVENTORY_TAG_OPTION.getValue(),
                new byte[] { 0x01, option.getValue() }
        );
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }

    @Override
    public Void decodeResponse(byte[] array) {
        return null;
    }
}
