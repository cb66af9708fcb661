/*
 * Queue mode flag carried in bit 7 of a byte.
 */
package protocol;

public enum QueueMode {
	BEGIN_Q((byte) 0x00),
	MAX_Q((byte) (0x01 << 7));
	private byte mValue;
	QueueMode(byte value) {
		mValue = value;
	}
	/**
	 * Only bit 7 counts: 0x85 gives MAX_Q, 0x05 gives BEGIN_Q.
	 */
	public static QueueMode getQueueMode(byte value) {
		if ((byte)(value & (0x01 << 7)) != (byte) (0x01 << 7)) {
			return BEGIN_Q;
		}
		return MAX_Q;
	}
	public byte getValue () {
		return mValue;
	}
}
