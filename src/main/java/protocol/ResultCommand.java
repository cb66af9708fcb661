package protocol;

import app.transport.ResponseHandler;

public abstract class ResultCommand<T> extends ResponseHandler<T> {
	protected DeviceFrame frame;
	
	@Override
	public byte[] buildRequest() {
		// Sends the whole frame copy, header and CRC included.
		return frame.getData();
	}
	
	@Override
	protected ErrorCode extractError(byte[] data) {
		// The error is the first byte of data; an empty array throws. null, sent on a timeout, gives
		// ERR_REPLY_TIMEOUT.
		return data == null ? ErrorCode.ERR_REPLY_TIMEOUT : ErrorCode.getError(data[0]);
	}
	
	@Override
	protected ErrorCode toErrorCode(int errorCode) {
		return ErrorCode.getError(errorCode);
	}
	
	@Override
	protected String describeError(Object error) {
		return ((ErrorCode) error).name();
	}
}
