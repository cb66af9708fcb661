/*
 * Decodes and encodes one output-interface byte that combines a keyboard simulation mode in its
 * low three bits with output interface flags, filtered by the simulations and interfaces the
 * caller declares supported. parseData maps the low bits to a mode, collects the flagged
 * interfaces and stores both in a KeyboardOutputConfig, whose encode method ORs them back into the
 * byte getData returns. OutputInterfaceParam reads the same address.
 */
package app.device.param;

import com.dradador.parameters.KeyboardSimulation;
import com.dradador.parameters.OutputInterface;
import com.util.exceptions.ErrorParameterException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class KeyboardSimulationParam extends Setting {

    /**
     * Supported sets passed by the caller; parsed values outside them are dropped or downgraded,
     * and the validating constructor rejects them.
     */
    private Set<KeyboardSimulation> simulations;
    private Set<OutputInterface> interfaces;
    /**
     * Stays null until parseData or the five-argument constructor assigns it, so getData needs one
     * of them first.
     */
    private KeyboardOutputConfig config;

    public KeyboardSimulationParam(ConfigMemory memory, Set<KeyboardSimulation> simulations, Set<OutputInterface> interfaces) {
        super(memory, ConfigAddress.OUTPUT_INTERFACE);
        this.simulations = simulations;
        this.interfaces = interfaces;
    }

    @Override
    void parseData(byte[] data) {
        // Low three bits pick the mode: 3 is HID_KEYBOARD, 5 is BLE_KEYBOARD, and anything else,
        // including 4, is DISABLE.
        byte interfaceByte = (byte) (data[0] & 0x07);
        KeyboardSimulation simulationResult;
        switch (interfaceByte) {
            case 0x03:
                simulationResult = KeyboardSimulation.HID_KEYBOARD;
                break;
            case 0x05:
                simulationResult = KeyboardSimulation.BLE_KEYBOARD;
                break;
            default:
                simulationResult = KeyboardSimulation.DISABLE;
                break;
        }
        // A mode the byte reports but the caller does not support is reported as DISABLE.
        if (!this.simulations.contains(simulationResult))
            simulationResult = KeyboardSimulation.DISABLE;

        Set<OutputInterface> outputResult = EnumSet.noneOf(OutputInterface.class);

        // A low-bit value of 4 marks TCP_SERVER, separately from the flag bits tested below.
        if ((interfaceByte & 0x07) == 0x04) {
            outputResult.add(OutputInterface.TCP_SERVER);
        }
        interfaceByte = (byte) (data[0] & 0xF8);
        for (OutputInterface interface_ : OutputInterface.values()) {
            // An interface counts as set only when all of its bits appear in the upper five bits
            // of the byte.
            if (((byte) (interface_.getValue() & interfaceByte)) == interface_.getValue()) {
                outputResult.add(interface_);
            }
        }
        // Drops every interface not in the supported set.
        outputResult.retainAll(this.interfaces);
        this.config = new KeyboardOutputConfig(simulationResult, outputResult);
    }

    @Override
    byte[] getData() {
        return this.config.encode();
    }

    public KeyboardOutputConfig getConfig() {
        return config;
    }

    public KeyboardSimulationParam(ConfigMemory memory, Set<KeyboardSimulation> simulations, Set<OutputInterface> interfaces, KeyboardSimulation simulation, Set<OutputInterface> outputInterfaces) throws ErrorParameterException {
        this(memory, simulations, interfaces);
        if (!simulations.contains(simulation))
            throw new ErrorParameterException("" + simulation);
        if (!interfaces.containsAll(outputInterfaces))
            throw new ErrorParameterException("" + Arrays.toString(outputInterfaces.toArray()));

        this.config = new KeyboardOutputConfig(simulation, outputInterfaces);
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }

    public static class KeyboardOutputConfig {

        private KeyboardSimulation simulation;

        private Set<OutputInterface> interfaces;

        KeyboardOutputConfig(KeyboardSimulation simulation, Set<OutputInterface> interfaces) {
            this.simulation = simulation;
            this.interfaces = interfaces;
        }

        public KeyboardSimulation getSimulation() {
            return simulation;
        }

        public Set<OutputInterface> getInterfaces() {
            return interfaces;
        }

        public byte[] encode() {
            // Starts from the simulation's value and ORs in each interface value without masking,
            // so overlapping bits simply merge.
            byte data = (byte) (0x00 | simulation.getValue());

            for (OutputInterface interface_ : interfaces) {
                data |= interface_.getValue();
            }
            return new byte[]{data};
        }
    }

}
