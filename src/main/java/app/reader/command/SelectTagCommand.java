/*
 * Builds a tag-selection request under the inventory-option command code. It is a three-byte
 * prefix (a fixed 0x02, then the session and the session flag) followed by each SelectInfo's bytes
 * in list order.
 */
package app.reader.command;

import com.dradador.parameters.SelectInfo;
import com.dradador.parameters.Session;
import com.dradador.parameters.Target;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;

import java.util.List;

public class SelectTagCommand extends ResultCommand<Void> {

    public SelectTagCommand(byte target, Session session, Target sessionFlag, List<SelectInfo> selectedTagInfo) {
        // Sizing and copying each call info.toBytes() separately, so every SelectInfo must encode
        // to the same length each time.
        int totalLength = 3;
        for (SelectInfo info : selectedTagInfo) {
            totalLength += info.toBytes().length;
        }

        byte[] data = new byte[totalLength];
        data[0] = 0x02;
        data[1] = session.getValue();
        data[2] = sessionFlag.getValue();

        int copyIndex = 3;
        for (SelectInfo info : selectedTagInfo) {

            System.arraycopy(info.toBytes(), 0, data, copyIndex, info.toBytes().length);
            copyIndex += info.toBytes().length;
        }

        // Same command code as GetInventoryOptionCommand, which sends 0xFF as its only byte; here
        // the payload starts with 0x02.
        frame = new DeviceFrame(target, CommandCode.INVENTORY_TAG_OPTION.getValue(), data);
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }

    @Override
    public Void decodeResponse(byte[] data) {
        return null;
    }
}
