/*
 * Named configuration addresses, each holding an int that getAddress returns. The int type is
 * needed because some addresses exceed one byte: PREFIX is 0x100, SUFFIX 0x110 and TID_DELIMITER
 * 0x121.
 */
package protocol;

public enum ConfigAddress {
    RF_POWER(0x00),
    RF_SENSITIVITY(0x01),
    RX_DECODE(0x02),
    SESSION_AND_TARGET(0x03),
    LINK_FREQUENCY(0x04),
    TRIGGER_A_SOURCE(0x05),
    EPC_TREXT(0x07),
    BEGIN_Q(0x08),
    VIBRATION(0x09),
    BUZZER(0x0A),
    TAG_EVENT_TYPE(0x0E),
    BAUD_RATE(0x10),
    ADDRESS(0x11),
    ACTIVE_MODE(0x12),
    TIME_TO_REMOVE(0x13),
    REPEAT_TIME(0x14),
    INVENTORY_INTERVAL(0x15),
    OUTPUT_INTERFACE(0x16),
    READ_EPC_FORMAT(0x17),
    OUTPUT_TAG_DATA_FORMAT(0x18),
    SCAN_MODE(0x19),
    SCAN_TIMEOUT_LOW(0x1A),
    /**
     * The declaration order does not follow address order, so ordinal() cannot stand in for
     * getAddress().
     */
    TAG_EVENT_INTERVAL(0x0C),
    SCAN_TIMEOUT_HIGH(0x1D),
    PROFILE_ID(0x1E),
    NUMBER_OF_FREQUENCY(0x1F),
    LISTEN_TIME_BYTE_HIGH(0x20),
    LISTEN_TIME_BYTE_LOW(0x21),
    ALLOCATION_TIME_BYTE_HIGH(0x22),
    ALLOCATION_TIME_BYTE_LOW(0x23),
    IDLE_TIME_BYTE_HIGH(0x24),
    IDLE_TIME_BYTE_LOW(0x25),
    RSSI_THRESHOLD(0x27),
    FREQUENCY_LIST(0x28),

    READ_DEFAULT_BARCODE(0x0C),

    INVALID_EPC_PREFIX(0xFA),

    PREFIX(0x100),
    SUFFIX(0x110),
    TID_DELIMITER(0x121),

    ;
    private int mAddress;
    ConfigAddress(int address){
        mAddress = address;
    }

    public int getAddress(){
        return mAddress;
    }
}
