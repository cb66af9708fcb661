/*
 * Maps ADI data type codes 0x00 to 0x03 to constants and renders a value's bytes as text.
 */
package protocol;

import com.util.tools.GTool;

public enum AdiDataType implements OutputDataType {
	/**
	 * FILTER overrides getString to give a hex string; the other three fall back to the enum-wide
	 * version, which decodes the bytes with the platform default charset.
	 */
	FILTER((byte) 0x00) {
		@Override
		public String getString(byte[] data) {
			return GTool.bytesToHexString(data);
		}
	},
	FILTER_NAME((byte) 0x01),
	GAGE_DODAAC((byte) 0x02),
	PART_NUMBER((byte) 0x03);
	private byte value;

	AdiDataType(byte value) {
		this.value = value;
	}

	public static AdiDataType getADIDataType(byte adiDataType) throws UnknownValueException {
		switch (adiDataType) {
		case 0x00:
			return FILTER;
		case 0x01:
			return FILTER_NAME;
		case 0x02:
			return GAGE_DODAAC;
		case 0x03:
			return PART_NUMBER;
		default:
			throw new UnknownValueException("ADIOutputDataType: " + adiDataType);
		}
	}
	
	@Override
	public String getString(byte[] data) {
		return new String(data);
	}
}
