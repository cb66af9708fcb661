/*
 * Sets the levels of chosen GPIO pins in one DEVICE_CONTROL frame. It sends a two-byte header
 * (GPIO function, SET operation) and then one pin byte and one level byte for each map entry.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.EepromOperation;
import protocol.GpioPin;
import protocol.PinFunction;
import protocol.ResultCommand;
import com.dradador.parameters.IOState;
import com.util.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;
import java.util.Map;

public class GpioSetCommand extends ResultCommand<Void>
{
    public GpioSetCommand(byte address, Map<GpioPin, IOState> gpioStateMap)
    {
        // The size is exact: two header bytes plus two per entry, so array() returns no unused
        // bytes. Three pins give eight bytes, and an empty map sends only the header.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 2 * gpioStateMap.size());

        byteBuffer.put(new byte[]
                {
                        PinFunction.GPIO.getValue(),
                        EepromOperation.SET.getValue(),
                });

        // Pairs are written in the map's iteration order, which depends on the Map implementation
        // passed in.
        for(Map.Entry<GpioPin, IOState> entry : gpioStateMap.entrySet())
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
    public Void decodeResponse(byte[] array)
    {
        return null;
    }
}
