/*
 * Asks the reader for its firmware version with no parameter and returns the reply bytes decoded
 * with the platform default charset; checkResult accepts every reply.
 */
package protocol.command;

import com.dradador.CommandCode;
import com.dradador.ResponseFrame;
import com.util.exceptions.ErrorParameterException;

public class FirmwareVersionCommand extends CommandBase<String> {
	public FirmwareVersionCommand() {
		request = new ResponseFrame(CommandCode.GET_FIRMWARE_VERSION.getValue(), null, false);
	}
	
	@Override
	protected void checkResult(byte[] data) throws ErrorParameterException {
	}

	@Override
	public String decodeResponse(byte[] data) {
		return new String(data);
	}
}
