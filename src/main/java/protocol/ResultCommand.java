package protocol;

import app.transport.ResponseHandler;

public abstract class ResultCommand<T> extends ResponseHandler<T, ErrorCode> {
	protected DeviceFrame frame;
	
	@Override
	public byte[] buildRequest() {
		// Sends the whole frame copy, header and CRC included.
		return frame.getData();
	}
	
	@Override
	protected ErrorCode extractError(byte[] data) {
		// The error is the first byte of data; an empty array throws.
		return ErrorCode.getError(data[0]);
	}
	
	@Override
	protected ErrorCode toErrorCode(int errorCode) {
		return ErrorCode.getError(errorCode);
	}
	
	@Override
	protected String describeError(ErrorCode error) {
		return error.name();
	}
}
