/*
 * Joins the encodings of a list of SelectInfo entries after a leading 0x03 byte and sends them
 * with the INVENTORY_TAG_OPTION code; nothing is decoded from the reply.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import com.dradador.parameters.SelectInfo;
import com.util.exceptions.ErrorParameterException;

import java.util.List;

public class InventorySelectCommand extends ResultCommand<Void>
{
    public InventorySelectCommand(byte address, List<SelectInfo> infos)
    {
        int currentIdx = 1;
        // The first pass only measures: size starts at 1 for the leading byte and adds each
        // entry's encoded length, so entries of 5 and 7 bytes give 13.
        int size = 1;
        for (SelectInfo info : infos) {
            size += info.toBytes().length;
        }

        byte[] data = new byte[size];

        data[0] = 0x03;

        // The second pass copies each encoding at currentIdx, starting just after the leading
        // byte. In the example the entries land at offsets 1 and 6, and an empty list sends only
        // 0x03.
        for (SelectInfo info : infos) {
            System.arraycopy(info.toBytes(), 0, data, currentIdx, info.toBytes().length);
            currentIdx += info.toBytes().length;
        }

        super.frame = new DeviceFrame(
                address,
                CommandCode.INVENTORY_TAG_OPTION.getValue(),
                data
        );
    }

    @Override
    protected Void decodeResponse(byte[] array)
    {
        return null;
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }
}
