/*
 * Holds the one-byte tag-event parameter as a BaseTagEvent, limited to the event kinds in a
 * supported set and, optionally, to events without the user bank. Decoding checks the top bit:
 * when set, a presented event is read from active-low flag bits; when clear, an extended or text
 * event is chosen, depending on which kinds are supported. Encoding delegates to the event's own
 * toBytes. The checking constructor rejects any event whose kind or user-bank use is not allowed.
 */
package app.device.param;

import com.dradador.parameters.event.BaseTagEvent;
import com.dradador.parameters.event.BaseTagEvent.EventType;
import com.dradador.parameters.event.TagPresentedEvent;
import com.dradador.parameters.event.TagPresentedEventEx;
import com.dradador.parameters.event.TextTagEvent;
import protocol.ConfigAddress;
import protocol.ConfigMemory;
import com.util.exceptions.ErrorParameterException;

import java.util.Set;

public class TagEventSetting extends Setting {

    private BaseTagEvent event;
    /**
     * Event kinds this device supports; both decoding and the checking constructor consult this
     * set.
     */
    private Set<EventType> eventTypes;
    /**
     * When false, decoding never sets the user bank, and the checking constructor rejects
     * presented events that have it.
     */
    private boolean userBankAllowed;

    public TagEventSetting(ConfigMemory memory, Set<EventType> eventTypes, boolean userBankAllowed) {
        super(memory, ConfigAddress.TAG_EVENT_TYPE);
        this.eventTypes = eventTypes;
        this.userBankAllowed = userBankAllowed;
    }

    @Override
    void parseData(byte[] data) {
        // A set top bit selects a presented event; for example, 0x80 and 0xA3 both go to
        // parsePresentedEvent.
        if ((data[0] & 0x80) == 0x80) {
            this.event = parsePresentedEvent(data[0]);
        } else if (eventTypes.contains(EventType.TAG_PRESENTED_EVENT_EX)) {
            event = new TagPresentedEventEx();
        } else if (eventTypes.contains(EventType.TEXT_TAG_EVENT)) {
            parseTextEvent(data[0]);
        }
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {

    }

    @Override
    byte[] getData() {
        return this.event.toBytes();
    }

    public BaseTagEvent getEvent() {
        return this.event;
    }

    private void parseTextEvent(byte data) {
        TextTagEvent.Builder builder;
        // The low two bits choose the format: 0 gives NONE, 1 gives EPC, 3 gives
        // PC_EPC_WITH_REMOVE_EVENT, and 2, through default, gives PC_EPC.
        switch (data & 0x03) {
            case 0x00:
                builder = new TextTagEvent.Builder(TextTagEvent.BaseTextEventFormat.NONE);
                break;
            case 0x01:
                builder = new TextTagEvent.Builder(TextTagEvent.BaseTextEventFormat.EPC);
                break;
            case 0x03:
                builder = new TextTagEvent.Builder(TextTagEvent.BaseTextEventFormat.PC_EPC_WITH_REMOVE_EVENT);
                break;
            default:
                builder = new TextTagEvent.Builder(TextTagEvent.BaseTextEventFormat.PC_EPC);
        }
        // A set bit 2 adds the TID bank; for example, 0x05 gives EPC with TID.
        if (((data >> 2) & 0x01) == 0x01)
            builder.setTidBank(true);
        this.event = builder.build();
    }

    @Override
    byte getDataLength() {
        return 0x01;
    }

    public TagEventSetting(ConfigMemory memory, Set<EventType> eventTypes, BaseTagEvent event, boolean userBankAllowed) throws ErrorParameterException {
        this(memory, eventTypes, userBankAllowed);
        // A null event fails every instanceof test, so it passes all checks and is stored.
        if (event instanceof TagPresentedEvent && !eventTypes.contains(EventType.TAG_PRESENTED_EVENT))
            throw new ErrorParameterException(EventType.TAG_PRESENTED_EVENT.name());
        if (event instanceof TagPresentedEventEx && !eventTypes.contains(EventType.TAG_PRESENTED_EVENT_EX))
            throw new ErrorParameterException(EventType.TAG_PRESENTED_EVENT_EX.name());
        if (event instanceof TextTagEvent && !eventTypes.contains(EventType.TEXT_TAG_EVENT))
            throw new ErrorParameterException(EventType.TEXT_TAG_EVENT.name());
        // The user-bank check runs after the kind checks, so a disallowed kind is reported first.
        if (event instanceof TagPresentedEvent
                && !userBankAllowed
                && ((TagPresentedEvent) event).hasUserBank())
            throw new ErrorParameterException(EventType.TAG_PRESENTED_EVENT.name() + ": User Bank");
        this.event = event;
    }

    private BaseTagEvent parsePresentedEvent(byte data) {
        TagPresentedEvent.Builder builder = new TagPresentedEvent.Builder();
        // The flag bits are active low, so a cleared bit turns the feature on. For example, 0x80
        // enables the remove event, the TID bank and, if allowed, the user bank, while 0xA3
        // enables none of them.
        if (((data >> 5) & 0x01) == 0x00)
            builder.setRemoveEvent(true);
        if (((data >> 1) & 0x01) == 0x00 && userBankAllowed) {
            builder.setUserBank(true);
        }
        if (((data >> 0) & 0x01) == 0x00)
            builder.setTidBank(true);
        return builder.build();
    }

}
