/*
 * Three EEPROM operation kinds with their wire bytes 0, 1 and 2.
 */
package protocol;

public enum EepromOperation {
	CONFIG((byte) 0),
	GET((byte) 1),
	SET((byte) 2);

	
	byte value;
	
	EepromOperation(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
