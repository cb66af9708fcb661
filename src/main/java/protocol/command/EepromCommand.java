/*
 * Builds a SET_GET_EEPROM request whose text is a one-character key, optionally followed by a
 * value, and returns the reply as a String; checkResult accepts every reply.
 */
package protocol.command;

import com.dradador.CommandCode;
import com.dradador.ResponseFrame;
import com.util.exceptions.ErrorParameterException;

public class EepromCommand extends CommandBase<String> {
	
	public EepromCommand(Character key, String parameter) {
		// String concatenation: key 'A' with parameter "12" sends "A12".
		String param = key + parameter;
		request = new ResponseFrame(CommandCode.SET_GET_EEPROM.getValue(), param, false);
	}
	
	@Override
	protected void checkResult(byte[] data) throws ErrorParameterException {
	}

	@Override
	public String decodeResponse(byte[] data) {
		String result = null;
		if (data!=null) {
			result = new String(data);
		}
		return result;
	}

	public EepromCommand(Character key) {
		request = new ResponseFrame(CommandCode.SET_GET_EEPROM.getValue(), String.valueOf(key), false);
	}
}
