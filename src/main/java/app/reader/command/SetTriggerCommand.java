/*
 * Turns trigger sources on or off in one DEVICE_CONTROL frame. It sends the TRIGGER function and
 * the SET operation, then one source byte and one state byte for each map entry.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.EepromOperation;
import protocol.PinFunction;
import protocol.ResultCommand;
import protocol.TriggerSource;
import com.dradador.parameters.State;
import com.util.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;
import java.util.Map;

public class SetTriggerCommand extends ResultCommand<Void>
{
    public SetTriggerCommand(byte address, Map<TriggerSource, State> triggerMap)
    {
        // The size is exact: two header bytes plus two per entry. Both triggers give six bytes,
        // and an empty map sends only the header.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 2 * triggerMap.size());

        byteBuffer.put(PinFunction.TRIGGER.getValue());
        byteBuffer.put(EepromOperation.SET.getValue());

        // Pairs follow the map's iteration order, which depends on the Map implementation
        // supplied.
        for(Map.Entry<TriggerSource, State> entry : triggerMap.entrySet())
        {
            byteBuffer.put(entry.getKey().getValue());
            byteBuffer.put(entry.getValue().getValue());
        }

        super.frame = new DeviceFrame(
                address,
                CommandCode.DEVICE_CONTROL.getValue(),
                byteBuffer.array()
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
