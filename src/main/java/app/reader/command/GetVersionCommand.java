package app.reader.command;

import com.util.exceptions.ErrorParameterException;
import protocol.CommandMode;
import protocol.Transport;
import reader.message.CsvField;

public class GetVersionCommand extends ExtraCommand<CsvField> {

    public GetVersionCommand(byte target) {
        super(target, Transport.GWCOMM, CommandMode.DIRECT, String.valueOf('0'));
    }

    /**
     * The raw reply is wrapped whole; checkResult accepts anything, so no field is checked first.
     */
    @Override
    protected CsvField decodeResponse(byte[] data) {
        return new CsvField(data);
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
