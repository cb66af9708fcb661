/*
 * Base for commands whose request is a com.dradador.ResponseFrame. Subclass constructors must
 * assign request before buildRequest is called, because buildRequest returns that frame's bytes.
 */
package protocol.command;

import app.transport.ResponseHandler;

import com.dradador.ErrorCode;
import com.dradador.ResponseFrame;

/**
 * Errors map through com.dradador.ErrorCode, not protocol.ErrorCode.
 */
public abstract class CommandBase<T> extends ResponseHandler<T> {
	protected ResponseFrame request;

	@Override
	public byte[] buildRequest() {
		return request.getData();
	}
	
	@Override
	protected ErrorCode extractError(byte[] data) {
		return ErrorCode.getError(data);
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
