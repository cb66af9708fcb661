/*
 * Requests the reader's current inventory option and decodes it through InventoryOption's lookup
 * on the reply's first byte.
 */
package app.reader.command;

import com.dradador.parameters.InventoryOption;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;

public class GetInventoryOptionCommand extends ResultCommand<InventoryOption> {
    public GetInventoryOptionCommand(byte target) {
        // A single 0xFF byte is the whole payload; decodeResponse reads data[0], so an empty reply
        // throws ArrayIndexOutOfBoundsException.
        frame = new DeviceFrame(target, CommandCode.INVENTORY_TAG_OPTION.getValue(), new byte[]{(byte) 0xFF});
    }

    @Override
    public InventoryOption decodeResponse(byte[] data) {
        return InventoryOption.getInventoryOption(data[0]);
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
