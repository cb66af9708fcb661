/*
 * Holds the barcode format kept in the low two bits of one configuration byte. parseData maps
 * those bits to a GTIN length, and getData writes the chosen format back while keeping the byte's
 * other six bits as memory currently holds them.
 */
package app.device.param;

import com.dradador.parameters.BarcodeFormat;
import com.util.exceptions.ErrorParameterException;

import protocol.ConfigAddress;
import protocol.ConfigMemory;

public class BarcodeFormatParam extends Setting {

    private BarcodeFormat format;

    public BarcodeFormatParam(ConfigMemory memory) {
        super(memory, ConfigAddress.READ_DEFAULT_BARCODE);
    }

    @Override
    void parseData(byte[] data) {
        // Only bits 0 and 1 count, so the four cases cover every byte; for example 0x06 masks to
        // 0x02 and gives GTIN_13.
        switch (data[0] & 0x03) {
            case 0x00:
                this.format = BarcodeFormat.GTIN_8;
                break;
            case 0x01:
                this.format = BarcodeFormat.GTIN_12;
                break;
            case 0x02:
                this.format = BarcodeFormat.GTIN_13;
                break;
            case 0x03:
                this.format = BarcodeFormat.GTIN_14;
                break;
        }
    }

    @Override
    byte[] getData() {
        // Clears the low two bits of the stored byte so the OR below replaces only the format
        // bits; format must already be set by parseData or the two-argument constructor.
        byte data = (byte) (memory.read(ConfigAddress.READ_DEFAULT_BARCODE) & 0xFC);
        return new byte[]{(byte) (data | format.getValue())};
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    public BarcodeFormatParam(ConfigMemory memory, BarcodeFormat format) {
        this(memory);
        this.format = format;
    }

    @Override
    byte getDataLength() {
        return 1;
    }

    @Override
    public void validate(byte[] data) throws ErrorParameterException {

    }
}
