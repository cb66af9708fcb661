/*
 * Holds the one-byte scan mode setting stored at the SCAN_MODE config address and converts between
 * that raw byte and a ScanMode value. parseData decodes a byte read from the device, and getData
 * encodes the current mode back through ScanMode.getValue. The second constructor sets the mode
 * directly so it can be written.
 */
package app.device.param;

import com.dradador.parameters.ScanMode;
import com.util.exceptions.ErrorParameterException;
import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class ScanModeParameter extends Setting {
    private ScanMode scanMode;

    public ScanModeParameter(ConfigMemory memory) {
        super(memory, ConfigAddress.SCAN_MODE);
    }

    @Override
    void parseData(byte[] data) {
        // Only the first byte is read: codes 0x00 to 0x04 each pick a trigger mode, and every
        // other byte, such as 0x05 or 0xFF, falls back to ALWAYS_SCAN.
        switch (data[0]) {
            case 0x00:
                this.scanMode = ScanMode.TRIGGER_A_LEVEL_CONTROL;
                break;
            case 0x01:
                this.scanMode = ScanMode.TRIGGER_A_LEVEL_CONTROL_AND_OFF_DELAY;
                break;
            case 0x02:
                this.scanMode = ScanMode.TRIGGER_A_AND_RE_TRIGGER;
                break;
            case 0x03:
                this.scanMode = ScanMode.TRIGGER_A_TRIGGER_ONLY;
                break;
            case 0x04:
                this.scanMode = ScanMode.TRIGGER_A_TRIGGER_AND_LEVEL_OFF;
                break;
            default:
                this.scanMode = ScanMode.ALWAYS_SCAN;
                break;
        }
    }

    @Override
    byte[] getData() {
        return new byte[] { this.scanMode.getValue() };
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public ScanModeParameter(ConfigMemory memory, ScanMode scanMode) {
        this(memory);
        this.scanMode = scanMode;
    }

    @Override
    byte getDataLength() {
        return 1;
    }
}
