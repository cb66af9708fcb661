/*
 * Parses and builds reader frames laid out as start byte 0x01, address, command id, parameter
 * length N, N parameter bytes, then a CRC-16 high byte and low byte, N + 6 bytes in all. One
 * constructor copies received bytes and verifies the CRC; the other assembles a frame from its
 * parts and appends the CRC. Once a frame is valid, its command id drives isValid, isError and, in
 * subclasses, isEvent. getPayloadLength caps the declared length to the bytes actually held, and
 * getEncoded relies on it.
 */
package protocol.frame;

import app.transport.Frame;

import com.util.tools.GLog;

/**
 * 数据帧的基类：解析或构造数据帧，字节转成Int，进行crc16校验。
 */
public abstract class FrameBase implements Frame {
	private final static String logTag = "a";

	protected byte[] data=null;	//接收到的数据
	protected boolean valid = false;	//数据是否为合理
	private boolean hasData = false;
	private boolean checksumError = false;

	/**
	 * FrameBase的构造函数，主要是传递data内容
	 * @param data 收到的内容
	 * @param start 起始地址
	 * @param length 长度
	 */
	public FrameBase(byte[] data, int start, int length) {
		// A frame not starting with 0x01 stays invalid with its bytes kept. Any exception clears
		// data, for example a one-byte frame reading index -1. A CRC mismatch leaves valid true
		// and only makes isComplete false.
		if (length>0) {	//判断长度是否>0
			try {
				this.data = new byte[length];		//将数据内容写入data中
				System.arraycopy(data, start, this.data, 0, length);
				if(this.data[0] == (byte)0x01) {
					// The CRC covers everything between the start byte and the CRC itself: for an
					// 8-byte frame, bytes 1 to 5.
					int calculatedCrc = crc16Default(this.data, 1, length - 3);
					int givenCrc;

					//判断校验是否正确，不正确执行checksumError
					givenCrc = (toUnsigned(this.data[length - 2]) << 8) | toUnsigned(this.data[length - 1]);

					if (calculatedCrc != givenCrc) {
						checksumError = true;
					}
					hasData = true;
					valid = true;
				}
			} catch (Exception eee) {
				this.data = null;
			}
		}
	}

	/**
	 * CRC-16 校验（初值0xFFFF，多项式0xA001）。
	 */
	private static int crc16Default(byte[] buffer, int start, int len) {
		return crc16(buffer, start, len, 0xFFFF, 0xA001);
	}
	
	@Override
	public boolean isValid() {
		// The command-id byte selects the outcome: 6 here, 21 for isError, 17 for
		// DeviceFrame.isEvent.
		return valid && (this.data[2] == (byte) 6);
	}

	@Override
	public boolean isComplete() {
		return hasData & !checksumError;
	}

	@Override
	public boolean isError() {
		return valid && (this.data[2]==(byte)21);
	}

	/**
	 * Byte 4 is sign-extended, so 0xFF also gives -1, the same as an invalid frame.
	 */
	public int getParamByte() {
		if (valid) {
			return this.data[4];
		}
		return -1;
	}

	/**
	 * Uses the declared length byte, capped by the bytes received: a declared 10 in a 12-byte
	 * frame yields 6. Returns -1 when invalid.
	 */
	public int getPayloadLength() {
		if (valid) {
			int Plen = this.data[3] & 0xFF;
			int d = this.data.length - 6;
			if (d < 0) {
				d = 0;
			}
			if (Plen > d) {
				Plen = d;
			}
			return Plen;
		}
		return -1;
	}

	private static int crc16(byte[] buffer, int start, int len, int init,
			int polynom) {
		int crc = init;
		for (int i = start; i < start + len; ++i) {
			crc ^= (buffer[i] & 0xFF);
			for (int c = 0; c < 8; ++c) {
				int lsb = (crc & 0x1);
				crc >>= 1;
				if (lsb == 1) {
					crc ^= polynom;
				}
			}
		}
		return (crc & 0xFFFF);
	}

	@Override
	public byte[] getEncoded() {
		byte[] ret = new byte[0];
		int plen = getPayloadLength();
		if (plen > 0 && valid) {
			// An event drops its first payload byte: a declared length of 5 gives 4 bytes
			// copied from index 5.
			if (isEvent() == false) {
				ret = new byte[plen];
				System.arraycopy(data, 4, ret, 0, plen);
			} else {
				if (plen > 1) {
					ret = new byte[plen - 1];
					System.arraycopy(data, 5, ret, 0, plen - 1);
				} else {
					GLog.d(logTag, "getParameters: data length<=1");
				}
			}
		}
		return ret;
	}

	@Override
	public byte[] getData() {
		byte[] ret = null;
		if (data!=null) {
			ret = new byte[data.length];
			System.arraycopy(data, 0, ret, 0, data.length);
		}
		return ret;
	}

	/**
	 * Only the low 8 bits of the parameter count fit the length byte: 300 parameters store 44.
	 */
	public FrameBase(byte address, byte cid, byte[] param) {
		int paramLen = 0;
		if (param!=null) {
			paramLen = param.length;
		}

		data = new byte[paramLen + 6];
		data[0] = (byte) 1;
		data[1] = address;
		data[2] = cid;
		data[3] = (byte) paramLen;

		if (paramLen > 0) {
			System.arraycopy(param, 0, data, 4, paramLen);
		}

		int crc = crc16Default(data, 1, data.length - 2 - 1);

		// High byte first, matching how the parser rebuilds givenCrc.
		data[4 + paramLen] = (byte) ((crc >> 8) & 0xFF);
		data[5 + paramLen] = (byte) ((crc & 0xFF));

		hasData = true;
		valid = true;
	}

	private static int toUnsigned(byte signed) {
		if ((signed & (1 << 7)) != 0) {
			return 256 + signed;
		}
		return signed;
	}
}
