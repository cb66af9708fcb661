/*
 * Maps reader and tag status bytes to named errors with a readable message. Most codes are
 * unsigned values from 128 to 255 declared here; the first four take both value and message from
 * com.util.exceptions.Error. Both getError methods scan values() in declaration order and return
 * the first constant whose value matches, falling back to ERR_UNKNOWN. A duplicate value would
 * therefore always resolve to the earlier constant.
 */
package protocol;

public enum ErrorCode {
	/**
	 * These four reuse the numbering of com.util.exceptions.Error, so their values are set there
	 * and are matched before every constant below.
	 */
	ERR_REPLY_TIMEOUT(com.util.exceptions.Error.ERR_REPLY_TIMEOUT.getValue(), com.util.exceptions.Error.ERR_REPLY_TIMEOUT.getMessage()),
	ERR_REPLY_INVALID_ERROR_CODE(com.util.exceptions.Error.ERR_REPLY_INVALID_ERROR_CODE.getValue(),
			com.util.exceptions.Error.ERR_REPLY_INVALID_ERROR_CODE.getMessage()),
	ERR_INVALID_LENGTH(com.util.exceptions.Error.ERR_INVALID_LENGTH.getValue(), com.util.exceptions.Error.ERR_INVALID_LENGTH.getMessage()),
	ERR_REPLY_INVALID_PARAMETER(com.util.exceptions.Error.ERR_REPLY_INVALID_PARAMETER.getValue(), com.util.exceptions.Error.ERR_REPLY_INVALID_PARAMETER.getMessage()),
	/**
	 * Of the two lookups, only getError(byte) can return ERR_NONE, since getError(int) skips
	 * values of 0 or below. ERR_UNKNOWN, 255, is also the fallback for unmatched codes.
	 */
	ERR_NONE(0,"Unknown error code."), ERR_UNKNOWN( 255, "Unknown."), // 255 = 0xFF = 0377 = 1111 1111
	ERR_NOMEM(	 254,        "Not enough memory to perform the requested operation."), // 254 = 0xFE = 0376 = 1111 1110
	ERR_BUSY(	 253,        "Device or resource busy."), // 253 = 0xFD = 0375 = 1111 1101
	ERR_IO(          252,        "Generic IO error."), // 252 = 0xFC = 0374 = 1111 1100
	ERR_TIMEOUT(     251,        "Error due to timeout."), // 251 = 0xFB = 0373 = 1111 1011
	ERR_REQUEST(     250,        "Invalid request or requested function can't be executed at the moment."), // 250 = 0xFA = 0372 = 1111 1010
	ERR_NOMSG(       249,        "No message of desired type."), // 249 = 0xF9 = 0371 = 1111 1001
	ERR_PARAM(		248,        "Parameter error."), // 248 = 0xF8 = 0370 = 1111 1000
	ERR_PROTO(		247,        "Protocol error."), // 247 = 0xF7 = 0367 = 1111 0111
	ERR_PROTO_CRC(   246,        "Protocol CRC error."), // 246 = 0xF6 = 0366 = 1111 0110

	/**
	 * Codes 240 down to 229 report conditions of the reader's RF chip.
	 */
	ERR_CHIP_NORESP(         240,        "Signals the MCU that the no response timer expired. (Tag no response to reader)"), // 240 = 0xF0 = 0360 = 1111 0000
	ERR_CHIP_HEADER(         239,        "Header Bit=1."), // 239 = 0xEF = 0357 = 1110 1111
	ERR_CHIP_PREAMBLE(       238,        "Signals to MCU that there was an error during preamble detection or FIFO overflow happened during reception or transmission."), // 238 = 0xEE = 0356 = 1110 1110
	ERR_CHIP_RXCOUNT(        237,        "Signals the MCU that the reception was shorter than expected or an error caused by a disabled command or protocol violation was observed during reception."), // 237 = 0xED = 0355 = 1110 1101
	ERR_CHIP_CRC(            236,        "RF Chip received a response of CRC error from tag(s)"), // 236 = 0xEC = 0354 = 1110 1100
	ERR_CHIP_FIFO(           235,        "FIFO overflow happened during reception or transmission."), // 235 = 0xEB = 0353 = 1110 1011
	ERR_CHIP_REFLECTED_POWER(234,        "RF reflected power is over threshold."), // 234 = 0xEA = 0352 = 1110 1010
	ERR_CHIP_BUS_PINS(       233,        "data bus interface pins not working."), // 233 = 0xE9 = 0351 = 1110 1001
	ERR_CHIP_ENABLE_PIN(     232,        "enable pin not working."), // 232 = 0xE8 = 0350 = 1110 1000
	ERR_CHIP_CRYSTAL(        231,        "Crystal not stable."), // 231 = 0xE7 = 0347 = 1110 0111
	ERR_CHIP_LOCK_PLL(       230,        "PLL not locked."), // 230 = 0xE6 = 0346 = 1110 0110
	ERR_CHIP_RF_POWER_OFF(   229,        "RF Power Off."), // 229 = 0xE5 = 0345 = 1110 0101
	/**
	 * Codes 223 down to 216 are failures in a Gen2 exchange run by the reader, such as select,
	 * access or ReqRN.
	 */
	ERR_GEN2_SELECT(         223,        "Error when selecting tag."), // 223 = 0xDF = 0337 = 1101 1111
	ERR_GEN2_ACCESS(         222,        "Error sending Access password."), // 222 = 0xDE = 0336 = 1101 1110
	ERR_GEN2_REQRN(          221,        "Error on sending ReqRN command."), // 221 = 0xDD = 0335 = 1101 1101
	ERR_GEN2_CHANNEL_TIMEOUT(220,        "Error RF channel timed out."), // 220 = 0xDC = 0334 = 1101 1100
	ERR_GEN2_PC_LENGTH_ERROR(219,        "Error EPC Length."), // 219 = 0xDB = 0333 = 1101 1011
	ERR_GEN2_WRITE_CHECK_ERROR(218,      "An error found when the read tag data isn't equivalent to the one was just written."), // 218 = 0xDA = 0332 = 1101 1010
	ERR_GEN2_HANDLE_ERROR(217,      "Error Tag Handle."), // 217 = 0xD9 = 0331 = 1101 1001
	ERR_GEN2_ACK_NO_EPC(216,      "After ACK command the tag no reply EPC."), // 216 = 0xD8 = 0330 = 1101 1000

	/**
	 * Codes 128 to 143 carry errors replied by the tag; values in that range without a constant,
	 * such as 137, fall back to ERR_UNKNOWN.
	 */
	ERR_GEN2_NOT_COVERED(128,      "Catch-all for errors not covered by other codes."), // 128 = 0x80 = 0200 = 1000 0000
	ERR_GEN2_NO_SUPPORTED(129,      "The Tag does not support the specified parameters or feature."), // 129 = 0x81 = 0201 = 1000 0001
	ERR_GEN2_PRIVILEGES(130,      "The Interrogator did not authenticate itself with sufficient privileg-es for the Tag to perform the operation."), // 130 = 0x82 = 0202 = 1000 0010
	ERR_GEN2_MEMORY_OVERRUN(131,      "The Tag memory location does not exist, is too small, or the Tag does not support the specified EPC length."), // 131 = 0x83 = 0203 = 1000 0011
	ERR_GEN2_MEMORY_LOCK(132,      "The Tag memory location is locked or permalocked and is either not writeable or not readable."), // 132 = 0x84 = 0204 = 1000 0100
	ERR_GEN2_CRYPTO(133,      "Catch-all for errors specified by the cryptographic suite."), // 133 = 0x85 = 0205 = 1000 0101
	ERR_GEN2_NOT_ENCAPSULATED(134,      "Command not encapsulated The Interrogator did not encapsulate the command in an AuthComm or SecureComm as required."), // 134 = 0x86 = 0206 = 1000 0110
	ERR_GEN2_BUFFER_OVERFLOW(135,      "The operation failed because the ResponseBuffer overflowed."), // 135 = 0x87 = 0207 = 1000 0111
	ERR_GEN2_SECUREITY_TIMEOUT(136,      "The command failed because the Tag is in a security timeout."), // 136 = 0x88 = 0210 = 1000 1000
	ERR_GEN2_ERROR_NO_POWER(139,      "The Tag has insufficient power to perform the operation."), // 139 = 0x8B = 0213 = 1000 1011
	ERR_GEN2_ERROR_UNKNOWN(143,      "The Tag does not support error-specific codes."), // 143 = 0x8F = 0217 = 1000 1111

	//TAG ERROR
	ERR_TAG_INVALID_PASSWORD(144, "The password is incorrect – tag is not open. The IDS custom password protection is active."),
	/**
	 * Tag errors use 144 to 150 with gaps; 145, 148 and 149 have no constant and resolve to
	 * ERR_UNKNOWN.
	 */
	ERR_TAG_BATTERY(146, "The battery measurement can not be started. The tag is fully passive and there is no battery attached."),
	ERR_TAG_INVALID_COMMAND(147, "Command is not allowed in active state. Custom commands that can modify logging and calibration parameters are not allowed when the tag is in active state (RTC running)."),
	ERR_TAG_EEPROM_BUSY(150, "The memory can not be accessed as the measurement unit or SPI is accessing the EEPROM. This error is reported when the EEPROM is used by the SPI or measurement unit.");

	/**
	 * Unsigned code matched by both lookups, and the human-readable text for that code.
	 */
	private int mValue;
	private String mMessage;
	ErrorCode(int value, String message){
		mValue = value;
		mMessage = message;
	}

	/**
	 * The mask turns the signed byte into 0 to 255 before comparing: (byte) 0xF0 is -16 and masks
	 * to 240, the value of ERR_CHIP_NORESP. A byte matching no constant returns ERR_UNKNOWN, never
	 * null.
	 */
	public static ErrorCode getError(byte value) {
		for (ErrorCode error : ErrorCode.values()) {
			if ((value & 0xff)==error.mValue) {
				return error;
			}
		}
		return ERR_UNKNOWN;
	}
	
	/**
	 * Text for this code; the four Error-derived constants copy theirs from
	 * com.util.exceptions.Error.
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * Takes the code as an int, so no masking happens: 240 equals ERR_CHIP_NORESP's value but -16
	 * does not. A code of 0 or any negative code falls through to ERR_UNKNOWN because of the
	 * positive-value check.
	 */
	public static ErrorCode getError(int error_code) {
		for (ErrorCode error : ErrorCode.values()) {
			if (error_code > 0 && error_code==error.mValue) {
				return error;
			}
		}
		return ERR_UNKNOWN;
	}

	/**
	 * The code as an int; for the locally numbered constants it lies between 0 and 255.
	 */
	public int getValue() {
		return mValue;
	}
}
