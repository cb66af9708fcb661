/*
 * Asks a device directly over the GWCOMM transport for its identity and maps the comma-separated
 * reply to a device type.
 */
package app.reader.command;

import com.dradador.parameters.DeviceInformation;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandMode;
import protocol.Transport;

public class GetDeviceInfoCommand extends ExtraCommand<DeviceInformation> {

    public GetDeviceInfoCommand(byte target) {
        super(target, Transport.GWCOMM, CommandMode.DIRECT, String.valueOf('\u0010'));
    }

    @Override
    protected DeviceInformation decodeResponse(byte[] data) {
        // Only the first comma field is compared, and any other text there, including an empty
        // reply, yields TS100.
        return new String(data).split(",")[0].equals(DeviceInformation.GWCOMM.name()) ? DeviceInformation.GWCOMM : DeviceInformation.TS100;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }
}
