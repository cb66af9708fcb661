/*
 * Builds the one event byte for a text tag event from a format chosen in the Builder's constructor
 * and an optional TID flag.
 */
package com.dradador.parameters.event;

/**
 * A text tag event. Its byte holds the format in bits 0 and 1 and the TID bank in bit 2.
 */
public class TextTagEvent extends BaseTagEvent {
    private BaseTextEventFormat format;
    private boolean tidBank;

    private TextTagEvent(Builder builder) {
        this.format = builder.format;
        this.tidBank = builder.tidBank;
    }

    @Override
    public byte[] toBytes() {
        // Unlike the binary event, a set flag sets its bit: PC_EPC with the TID bank gives
        // 0x02|0x04 = 0x06, and without it 0x02.
        return new byte[]{(byte) (format.value | (tidBank ? 0x04 : 0))};
    }

    public enum BaseTextEventFormat {
        NONE((byte) 0x00),
        EPC((byte) 0x01),
        PC_EPC((byte) 0x02),
        PC_EPC_WITH_REMOVE_EVENT((byte) 0x03);

        private byte value;

        BaseTextEventFormat(byte value) {
            this.value = value;
        }
    }

    public static class Builder {
        private BaseTextEventFormat format;
        private boolean tidBank;

        public Builder(BaseTextEventFormat format) {
            this.format = format;
        }

        /**
         * tidBank stays false when this is never called, so the byte then carries the format bits
         * alone.
         */
        public Builder setTidBank(boolean tidBank) {
            this.tidBank = tidBank;
            return this;
        }

        public TextTagEvent build() {
            return new TextTagEvent(this);
        }
    }
}
