/*
 * Frames start with 0x01 at index 0 and are complete once the buffer holds the length byte's value
 * plus 6 bytes: a length byte of 4 needs 10 bytes.
 */
package protocol.frame;

import app.transport.FrameParser;

public abstract class ReplyFrameParser extends FrameParser {
	public ReplyFrameParser(FrameParser parser) {
		super(parser, 1000);
	}
	
	@Override
	protected boolean isValidFrame(byte[] buffer, int len) {
		if (len >= 6 && len >= (buffer[3] & 0xFF) + 6) {
			return true;
		}
		return false;
	}

	@Override
	protected byte getStartByte() {
		return (byte) 1;
	}

	@Override
	protected int getStartIndex() {
		return 0;
	}
}
