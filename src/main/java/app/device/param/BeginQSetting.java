/*
 * Holds the one-byte BEGIN_Q parameter as a queue group plus a four-bit value. Raw bytes are split
 * into these two parts, and encoding ORs them back into one byte. Values built by the caller are
 * range-checked, while decoded values fall back to a fixed default when they are out of range.
 */
package app.device.param;

import protocol.ConfigAddress;
import protocol.QueueMode;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

public class BeginQSetting extends Setting {

    private BeginQValue beginQ;

    public BeginQSetting(ConfigMemory memory) {
        super(memory, ConfigAddress.BEGIN_Q);
    }

    @Override
    void parseData(byte[] data) {
        this.beginQ = new BeginQValue(data[0]);
    }

    @Override
    byte[] getData() {
        return beginQ.toBytes();
    }

    @Override
    byte getDataLength() {
        return 0x01;
    }

    public BeginQValue getBeginQ() {
        return beginQ;
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {
    }

    public BeginQSetting(ConfigMemory memory, QueueMode group, byte value)
            throws ErrorParameterException {
        super(memory, ConfigAddress.BEGIN_Q);
        // Accepts only 0 to 15, so the value fits the low nibble that toBytes ORs with the group.
        if (value > 0x0F || value < 0x00) throw new ErrorParameterException("" + value);
        this.beginQ = new BeginQValue(group, value);
    }

    public static class BeginQValue {
        private QueueMode group;
        private byte value;

        BeginQValue(QueueMode group, byte value) {
            this.group = group;
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public byte[] toBytes() {
            // Merges value and group value by OR; for example, value 0x05 with a group value of
            // 0x40 would give 0x45.
            return new byte[]{(byte) (this.value | this.group.getValue())};
        }

        BeginQValue(byte value) {
            // With the top bit ignored, anything above 0x0F falls back to group BEGIN_Q with value
            // 4. For example, 0x30 gets that default, while 0x85 masks to 0x05 and keeps value 5.
            if ((value & 0x7F) > 0x0F) {
                group = QueueMode.BEGIN_Q;
                this.value = 0x04;
            } else {
                // The group is looked up from the whole byte, and only the low nibble is kept as
                // the value.
                group = QueueMode.getQueueMode(value);
                this.value = (byte) (value & 0x0F);
            }
        }
    }

}
