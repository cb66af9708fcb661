/*
 * Reads every GPIO pin in one DEVICE_CONTROL request (GPIO function, GET operation).
 * decodeResponse turns two 16-bit bit masks in the reply into a map from each GpioPin to its
 * direction and level.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.EepromOperation;
import protocol.GpioDirection;
import protocol.GpioPin;
import protocol.PinFunction;
import protocol.ResultCommand;
import com.dradador.parameters.IOState;
import com.util.exceptions.ErrorParameterException;

import java.util.HashMap;
import java.util.Map;

public class GetGpioCommand extends ResultCommand<Map<GpioPin, GetGpioCommand.PinState>>
{
    /**
     * Rebuilt on each decodeResponse call; the same map object is stored here and returned to the
     * caller.
     */
    private Map<GpioPin, PinState> pinStates;

    public GetGpioCommand(byte address)
    {
        super.frame = new DeviceFrame(
                address, CommandCode.DEVICE_CONTROL.getValue(),
                new byte[]
                {
                        PinFunction.GPIO.getValue(),
                        EepromOperation.GET.getValue(),
                }
        );
    }

    /**
     * Takes the pin's bit from the mask, using the pin's value as the bit position, and passes 0
     * or 1 to IOState.getIOState.
     */
    private IOState readState(int value, GpioPin gpioPin)
    {
        return IOState.getIOState((byte) ((value >> gpioPin.getValue()) & 0x01));
    }

    private boolean isHigh(int value, GpioPin gpioPin)
    {
        // Does the same bit test as readState, but gives a boolean for the direction choice.
        return ((value >> gpioPin.getValue()) & 0x01) == 1;
    }

    @Override
    protected Map<GpioPin, PinState> decodeResponse(byte[] array)
    {
        // Both masks are little-endian: byte 2 is the low byte of the direction mask and byte 3
        // the high byte, and bytes 4 and 5 do the same for levels. The reply needs at least six
        // bytes. For example, bytes 2 and 3 set to 0x05 and 0x00 give directions 5, which makes
        // IO_0 and IO_2 IN.
        int directions = ((array[3] & 0xFF) << 8) + (array[2] & 0xFF);
        int states = ((array[5] & 0xFF) << 8) + (array[4] & 0xFF);

        pinStates = new HashMap<>();

        // Every pin from IO_0 to IO_13 gets an entry, so bits 14 and 15 of each mask are never
        // read.
        for (GpioPin gpioPin: GpioPin.values())
        {
            // A set bit means IN and a clear bit means OUT, which matches GpioDirection's 0x01 and
            // 0x00 values.
            GpioDirection gpioDirection = isHigh(directions, gpioPin) ? GpioDirection.IN : GpioDirection.OUT;

            IOState ioState = readState(states, gpioPin);
            pinStates.put(gpioPin, new PinState(gpioDirection, ioState) );
        }

        return pinStates;
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }

    /**
     * Holds a pin's level, which callers read through getState.
     */
    public static class PinState {
        IOState state;
        public PinState(GpioDirection direction, IOState state)
        {
            this.state = state;
        }

        public IOState getState()
        {
            return state;
        }
    }
}
