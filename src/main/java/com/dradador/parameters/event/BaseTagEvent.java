package com.dradador.parameters.event;

/**
 * The event a reader sends for a tag, as stored in its one event byte.
 */
public abstract class BaseTagEvent {

    public abstract byte[] toBytes();

    public enum EventType {
        TAG_PRESENTED_EVENT,
        TAG_PRESENTED_EVENT_EX,
        TEXT_TAG_EVENT
    }
}
