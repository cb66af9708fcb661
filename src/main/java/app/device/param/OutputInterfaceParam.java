/*
 * Tracks which single output interface is the default, using the same configuration address as
 * KeyboardSimulationParam but only telling whether the whole byte equals 0x04. parseData yields
 * only TCP_SERVER or DEFAULT, while the validating constructor accepts any interface in the
 * supported set.
 */
package app.device.param;

import com.dradador.parameters.OutputInterface;
import com.util.exceptions.ErrorParameterException;

import java.util.Set;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class OutputInterfaceParam extends Setting {

    private Set<OutputInterface> interfaces;
    private OutputInterface defaultInterface;

    public OutputInterfaceParam(ConfigMemory memory, Set<OutputInterface> interfaces) {
        super(memory, ConfigAddress.OUTPUT_INTERFACE);
        this.interfaces = interfaces;
    }

    @Override
    void parseData(byte[] data) {
        // Any byte other than exactly 0x04, for example 0x0C, reads as DEFAULT.
        if (data[0] != 0x04)
            this.defaultInterface = OutputInterface.DEFAULT;
        else
            this.defaultInterface = OutputInterface.TCP_SERVER;
    }

    @Override
    byte[] getData() {
        // TCP_SERVER is written as the literal byte 0x04 that parseData recognises; other
        // interfaces use their enum value.
        if (this.defaultInterface.equals(OutputInterface.TCP_SERVER))
            return new byte[]{0x04};
        return new byte[]{this.defaultInterface.getValue()};
    }

    public OutputInterface getInterface() {
        // This getter also overwrites the field with DEFAULT when it is not in the supported set,
        // so a later getData writes DEFAULT too.
        if (!this.interfaces.contains(this.defaultInterface)) {
            this.defaultInterface = OutputInterface.DEFAULT;
        }
        return this.defaultInterface;
    }

    public OutputInterfaceParam(ConfigMemory memory, Set<OutputInterface> interfaces, OutputInterface defaultInterface) throws ErrorParameterException {
        this(memory, interfaces);
        if (!interfaces.contains(defaultInterface))
            throw new ErrorParameterException("" + defaultInterface);
        this.defaultInterface = defaultInterface;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
