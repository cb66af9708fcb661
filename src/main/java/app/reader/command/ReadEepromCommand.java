/*
 * Reads a setting from EEPROM. The request payload comes from the setting's header, and the reply
 * is validated and applied back into that same setting object, which is returned.
 */
package app.reader.command;

import app.device.param.Setting;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;

public class ReadEepromCommand<T extends Setting> extends ResultCommand<T> {

    private T data;

    public ReadEepromCommand(byte target, boolean isSave, T data) {

        frame = new DeviceFrame(target, CommandCode.READ_EEPROM.getValue(), data.header(isSave));
        this.data = data;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {
        this.data.validate(data);
    }

    @Override
    public T decodeResponse(byte[] data) {
        this.data.applyFrom(data);
        return this.data;
    }
}
