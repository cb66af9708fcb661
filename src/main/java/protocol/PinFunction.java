/*
 * Two pin roles, plain GPIO or trigger, with their wire bytes.
 */
package protocol;

public enum PinFunction {
	GPIO((byte)0x00), TRIGGER((byte)0x01);
	byte value;
	
	PinFunction(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
