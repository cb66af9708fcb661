package com.dradador.parameters.event;

/**
 * A tag event carrying decoded tag data. Its byte has bit 7 clear.
 */
public class TagPresentedEventEx extends BaseTagEvent {

    @Override
    public byte[] toBytes() {
        return new byte[]{0x00};
    }
}
