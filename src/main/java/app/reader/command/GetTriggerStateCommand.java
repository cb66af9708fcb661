/*
 * Reads the trigger pin state through a device-control GET and decodes it into an ordered ON/OFF
 * map for the two trigger inputs.
 */
package app.reader.command;

import com.dradador.parameters.State;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.EepromOperation;
import protocol.PinFunction;
import protocol.ResultCommand;
import protocol.TriggerSource;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetTriggerStateCommand extends ResultCommand<Map<TriggerSource, State>> {

    public GetTriggerStateCommand(byte target) {
        frame = new DeviceFrame(target, CommandCode.DEVICE_CONTROL.getValue(),
                new byte[]{PinFunction.TRIGGER.getValue(), EepromOperation.GET.getValue()});
    }

    @Override
    public Map<TriggerSource, State> decodeResponse(byte[] data) {
        // LinkedHashMap keeps TRIGGER_A before TRIGGER_B when the map is iterated.
        Map<TriggerSource, State> triggerState = new LinkedHashMap<>();
        // Bit 0 of the first byte drives TRIGGER_A and bit 1 drives TRIGGER_B; for example 0x02
        // gives A OFF and B ON, and higher bits are ignored.
        if ((data[0] & 0x01) == 0x01) {
            triggerState.put(TriggerSource.TRIGGER_A, State.ON);
        } else {
            triggerState.put(TriggerSource.TRIGGER_A, State.OFF);
        }

        if ((data[0] & 0x02) == 0x02) {
            triggerState.put(TriggerSource.TRIGGER_B, State.ON);
        } else {
            triggerState.put(TriggerSource.TRIGGER_B, State.OFF);
        }
        return triggerState;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {
    }
}
