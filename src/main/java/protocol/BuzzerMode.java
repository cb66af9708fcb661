/*
 * Two buzzer modes with their wire bytes; getBuzzer reverses the mapping.
 */
package protocol;

public enum BuzzerMode {
	BUZZER((byte)0x00),
	VOICE((byte)0x01);
	byte value;
	
	BuzzerMode(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Only 0 and 1 map; any other byte throws UnknownValueException.
	 */
	public static BuzzerMode getBuzzer(byte modeByte) throws UnknownValueException {
		switch (modeByte) {
		case 0:
			return BUZZER;
		case 1:
			return VOICE;
		default:
			throw new UnknownValueException("BuzzerAdapter: " + modeByte);
		}
	}
}
