/*
 * Holds trigger source A as a set of trigger types packed into one bit-mask byte. Decoding
 * collects each type whose bits are all set, and encoding ORs the values in the set back together.
 */
package app.device.param;

import com.dradador.parameters.TriggerType;
import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

import java.util.HashSet;
import java.util.Set;

public class TriggerTypeSetting extends Setting {

    private Set<TriggerType> triggers;

    public TriggerTypeSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.TRIGGER_A_SOURCE);
    }

    @Override
    void parseData(byte[] data) {
        Set<TriggerType> set = new HashSet<>();
        for (TriggerType t : TriggerType.values()) {
            // A type is included only if all of its bits are present. For example, a type valued
            // 0x03 needs both low bits, and a type valued 0 always matches.
            if ((t.getValue() & data[0]) == t.getValue())
                set.add(t);
        }
        triggers = set;
    }

    @Override
    byte[] getData() {
        byte ret = 0x00;
        for (TriggerType t : triggers) {
            ret |= t.getValue();
        }
        return new byte[]{ret};
    }

    public Set<TriggerType> getTriggers() {
        return triggers;
    }

    @Override
    byte getDataLength() {
        return 0x01;
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {
    }

    public TriggerTypeSetting(ConfigMemory memory, Set<TriggerType> triggers) {
        this(memory);
        // Keeps the caller's set object itself, so later changes to that set show up in getData.
        this.triggers = triggers;
    }

}
