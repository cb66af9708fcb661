/*
 * Maps reader error replies to enum constants, either by numeric value or by the two-character
 * message text. The first four entries take both fields from com.util.exceptions.Error, and the
 * device codes 00 to 0B follow. Both lookups scan values() in declaration order and return the
 * first match, falling back to UNDEFINE.
 */
package com.dradador;

public enum ErrorCode {
    ERR_REPLY_TIMEOUT(com.util.exceptions.Error.ERR_REPLY_TIMEOUT.getValue(),
        com.util.exceptions.Error.ERR_REPLY_TIMEOUT.getMessage()),
    ERR_REPLY_INVALID_ERROR_CODE(com.util.exceptions.Error.ERR_REPLY_INVALID_ERROR_CODE.getValue(),
        com.util.exceptions.Error.ERR_REPLY_INVALID_ERROR_CODE.getMessage()),
    ERR_INVALID_LENGTH(com.util.exceptions.Error.ERR_INVALID_LENGTH.getValue(),
        com.util.exceptions.Error.ERR_INVALID_LENGTH.getMessage()),
    ERR_REPLY_INVALID_PARAMETER(com.util.exceptions.Error.ERR_REPLY_INVALID_PARAMETER.getValue(),
        com.util.exceptions.Error.ERR_REPLY_INVALID_PARAMETER.getMessage()),

    ACCESS_LEVEL_ERROR(0, "00"),
    PACKAGE_ERROR(1, "01"),
    PASSWORD_ERROR(2, "02"),
    ILLEGAL_COMMAND(3, "03"),
    ILLEGAL_DATA(4, "04"),
    REGISTER_NUMBER_IS_OUT_OF_RANGE(5, "05"),
    RECORD_NUMBER_IS_OUT_OF_RANGE(6, "06"),
    CHECK_SUM_ERROR(7, "07"),
    RECORD_US_NOT_EMPTY(8, "08"),
    SYSTEM_ERROR(9, "09"),
    ILLEGAL_OPERATE(10, "0A"),
    RECORD_WRITE_ERROR(11, "0B"),
    UNDEFINE(0xffff, "zz");

    private int mValue;
    private String mMessage;

    ErrorCode(int value, String message) {
        mValue = value;
        mMessage = message;
    }

    /**
     * Linear search: if two entries share a value, the one declared first wins. For example, 10
     * yields ILLEGAL_OPERATE unless an earlier entry also holds 10.
     */
    public static ErrorCode getError(int valueToSearch) {
        for (ErrorCode error : values()) {
            if (error.mValue == valueToSearch) {
                return error;
            }
        }
        return UNDEFINE;
    }

    public static ErrorCode getError(byte[] messageToSearch) {
        // Decoded with the platform default charset, so a reply of the bytes "0A" yields
        // ILLEGAL_OPERATE; any other length or text yields UNDEFINE.
        String errorMessage = new String(messageToSearch);
        for (ErrorCode error : values()) {
            if (error.mMessage.equals(errorMessage)) {
                return error;
            }
        }
        return UNDEFINE;
    }
}
