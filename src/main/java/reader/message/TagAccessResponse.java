package reader.message;

import com.dradador.parameters.MemoryBank;
import com.util.exceptions.ErrorParameterException;

public class TagAccessResponse {


    private boolean error;
    private MemoryBank bank;
    private int address;
    private byte[] data;


    /**
     * First byte: bit 0x20 marks a failed range and the low five bits select the bank. Next comes a
     * big-endian address.
     */
    public TagAccessResponse(byte[] bytes) {
        try {
            error = (bytes[0] & 0x20)
                    == 0x20;
            bank = MemoryBank.getMemoryBank((byte) (bytes[0] & 0x1F));
            address = ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF);

            // On an error, data stays null. Otherwise everything after the three-byte
            // header is data, so a three-byte input gives an empty array.
            if (error) {
                byte error_0 = bytes[3];
                byte error_1 = bytes[4];
            } else {
                data = new byte[ bytes.length - 3];
                System.arraycopy(bytes, 3, data, 0,  data.length);
            }

        } catch (ErrorParameterException e) {
            e.printStackTrace();
        }
    }

    public int getAddress() {
        return address;
    }

    public byte[] getData() {
        return data;
    }

    public MemoryBank getBank() {
        return bank;
    }

    public boolean isError() {
        return error;
    }
}
