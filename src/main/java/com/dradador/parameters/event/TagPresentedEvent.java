/*
 * Builds the one event byte for a binary tag event from three flags set through the Builder, which
 * leaves each flag false unless its setter is called.
 */
package com.dradador.parameters.event;

/**
 * A binary tag event. Its byte has bit 7 set; the remove event, user bank and TID bank are
 * enabled by clearing bits 5, 1 and 0.
 */
public class TagPresentedEvent extends BaseTagEvent {
    private boolean removeEvent;
    private boolean tidBank;
    private boolean userBank;

    private TagPresentedEvent(Builder builder) {
        this.removeEvent = builder.removeEvent;
        this.tidBank = builder.tidBank;
        this.userBank = builder.userBank;
    }

    /**
     * Only the user bank flag can be read back; the remove event and TID flags are used only by
     * toBytes.
     */
    public boolean hasUserBank() {
        return userBank;
    }

    @Override
    public byte[] toBytes() {
        // Each enabled feature clears its bit. The default builder gives 0x80|0x20|0x02|0x01 =
        // 0xA3, and all three enabled give 0x80.
        return new byte[]{(byte) (0x80 | (removeEvent ? 0 : 0x20) | (userBank ? 0 : 0x02) | (tidBank ? 0 : 0x01))};
    }

    public static class Builder {
        private boolean removeEvent;
        private boolean tidBank;
        private boolean userBank;

        public Builder setRemoveEvent(boolean removeEvent) {
            this.removeEvent = removeEvent;
            return this;
        }

        public Builder setTidBank(boolean tidBank) {
            this.tidBank = tidBank;
            return this;
        }

        public Builder setUserBank(boolean userBank) {
            this.userBank = userBank;
            return this;
        }

        public TagPresentedEvent build() {
            return new TagPresentedEvent(this);
        }
    }
}
