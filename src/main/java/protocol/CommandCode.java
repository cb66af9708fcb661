/*
 * Lists the reader's command codes with their one-byte values and maps a received byte back to its
 * constant. getValue gives the byte to put in a frame, and getCommandSet is the reverse lookup. An
 * unrecognised byte raises the checked UnknownValueException rather than returning null, so
 * callers must handle it.
 */
package protocol;

public enum CommandCode {
	GNET_PLUS_GET_REGISTER ((byte) 0x09),
	GNET_PLUS_SET_REGISTER ((byte) 0x0a),

	GET_FIRMWARE ((byte) 0x10),

	ACTIVE_MODE ((byte) 0x12), GO_TO_ISP ((byte) 0x14), WRITE_REGISTER ((byte) 0x1a),

	READ_REGISTER ((byte) 0x1c), SELECT_ANTENNA_MODE ((byte) 0x1e), WRITE_EEPROM ((byte) 0x22), READ_EEPROM ((byte) 0x24),

	SELECT_TAG ((byte) 0x33),

	MULTI_WRITE_TAG_DATA ((byte) 0x39), MULTI_READ_TAG_DATA ((byte) 0x3b), INVENTORY_TAG_OPTION ((byte) 0x3d),
	FREQUENCY_OPERATION ((byte) 0x41), INVENTORY_TAG ((byte) 0x43),
	
	CONFIG_GEN2 ((byte) 0x59),
	
	LOCK_TAG ((byte) 0x61), KILL_TAG ((byte) 0x63), DIRECT_CMD ((byte) 0x65),
	
	MULTI_BLOCK_PERMA_LOCK ((byte) 0x67), 
	
	WRITE_TAG ((byte) 0x80), READ_TAG ((byte) 0x81), 
	
	CONTROL_BUZZER((byte) 0xb0),
	
	DEVICE_CONTROL((byte) 0xdc), DEVICE_DATA((byte) 0xdd),
	EXTRA_COMMAND((byte) 0xEA),
	TEST_COMMAND((byte) 0xF0);

	byte value;
	CommandCode(byte value) {
		this.value = value;
	}
	/**
	 * Each code has its own case rather than a scan over values(), so a new constant needs a
	 * matching case here before its byte can be looked up.
	 */
	public static  CommandCode getCommandSet(byte byteValue) throws  UnknownValueException {
		switch (byteValue) {
		case 0x0a:
			return GNET_PLUS_SET_REGISTER;
		case 0x09:
			return GNET_PLUS_GET_REGISTER;
		case 0x10:
			return GET_FIRMWARE;

		case 0x12:
			return ACTIVE_MODE;
		case 0x14:
			return GO_TO_ISP;
		case 0x1a:
			return WRITE_REGISTER;

		case 0x1c:
			return READ_REGISTER;
		case 0x1e:
			return SELECT_ANTENNA_MODE;
		case 0x22:
			return WRITE_EEPROM;
		case 0x24:
			return READ_EEPROM;

	
		case 0x33:
			return SELECT_TAG;
		case 0x3d:
			return INVENTORY_TAG_OPTION;
		case 0x59:
			return CONFIG_GEN2;
		case 0x39:
			return MULTI_WRITE_TAG_DATA;
		case 0x3b:
			return MULTI_READ_TAG_DATA;
		case 0x41:
			return FREQUENCY_OPERATION;
		case 0x43:
			return INVENTORY_TAG;
		case 0x61:
			return LOCK_TAG;
		case 0x63:
			return KILL_TAG;
		case 0x65:
			return DIRECT_CMD;
		case 0x67:
			return MULTI_BLOCK_PERMA_LOCK;
			
		// Codes above 0x7f need a byte cast because Java bytes are signed: (byte) 0xb0 is -80, the
		// same value the caller's byte holds.
		case (byte) 0xb0:
			return CONTROL_BUZZER;
		case (byte) 0xdc:
			return DEVICE_CONTROL;
		case (byte) 0xdd:
			return DEVICE_DATA;
		case (byte)0xea:
			return EXTRA_COMMAND;
		case (byte)0xf0:
			return TEST_COMMAND;
		default:
			throw new UnknownValueException("CommandSet: " + byteValue);
		}
	}

	public byte getValue() {
		return value;
	}
}
