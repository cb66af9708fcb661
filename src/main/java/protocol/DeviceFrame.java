package protocol;

import protocol.frame.FrameBase;

public class DeviceFrame extends FrameBase {

	public DeviceFrame(byte[] data, int start, int length) {
		super(data, start, length);
	}
	
	public DeviceFrame(byte address, byte cid, byte[] param) {
		super(address, cid, param);
	}

	@Override
	public boolean isEvent() {
		// Command id 17 marks an event, which makes getEncoded drop the first payload byte.
		return valid && this.data[2]==(byte)17;
	}
}
