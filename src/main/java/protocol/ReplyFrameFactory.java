/*
 * Makes the reply parser emit DeviceFrames, copying each complete buffer from index 0 so the
 * frame's CRC check runs.
 */
package protocol;

import app.transport.Frame;
import app.transport.FrameParser;

import protocol.frame.ReplyFrameParser;

public class ReplyFrameFactory extends ReplyFrameParser {
	public ReplyFrameFactory(FrameParser parser) {
		super(parser);
	}

	@Override
	protected Frame buildFrame(byte[] buffer, int length) {
		return new DeviceFrame(buffer, 0, length);
	}
}
