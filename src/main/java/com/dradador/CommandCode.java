package com.dradador;

/**
 * The CommandCode enum lists the commands that can be sent to the reader.
 */
public enum CommandCode {
    /**
     * Logs in to the reader.
     */
    LOG_IN('L'),
    /**
     * Sets the supervisor password of the reader.
     */
    SET_SUPERVISOR_PASSWORD('P'),

    /**
     * Logs out of the reader.
     */
    LOG_OUT('O'),
    /**
     * Sets or gets EEPROM data.
     */
    SET_GET_EEPROM('Q'),
    POLLING_DEVICE('D'),

    /**
     * Gets the firmware version of the reader.
     */
    GET_FIRMWARE_VERSION('F');

    /**
     * Each constant is the character sent to the reader, and getCommandSet maps a received byte
     * back to the constant.
     */
    char value;

    /**
     * To set the value of the command.
     * @param value The value that will be set to command.The value represents the true value of
     *              command enum sending to the reader
     */
    CommandCode(char value) {
        this.value = value;
    }

    /**
     * The method is used to change the specific byte value into command enum.
     * @param value The byte value.
     * @return the command enum {@link CommandCode} transited from the byte value, or null if none matches.
     */
    public static CommandCode getCommandSet(byte value) {
        // Each case must match a constant's character. A new constant needs a case here, or its
        // byte decodes to null. The byte is compared with ASCII characters, so values above 0x7F
        // never match. Any unknown byte returns null.
        switch (value) {
            case 'L':
                return LOG_IN;
            case 'P':
                return SET_SUPERVISOR_PASSWORD;
            case 'Q':
                return SET_GET_EEPROM;
            case 'O':
                return LOG_OUT;
            case 'F':
                return GET_FIRMWARE_VERSION;
            case 'D':
                return POLLING_DEVICE;
            default:
                return null;
        }
    }

    /**
     * To get the value of the command.
     * @return The value that was set to command.The value represents the true value of
     *              command enum sending to the reader
     */
    public char getValue() {
        return value;
    }
}
