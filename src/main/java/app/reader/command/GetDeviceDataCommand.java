/*
 * Sends a GET for device data described by a connection configuration. The reply is validated by
 * that configuration, then parsed back into the same object, which decodeResponse returns, so the
 * caller's instance is updated in place.
 */
package app.reader.command;

import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.transport.AccessMode;
import reader.message.transport.ConnectionConfig;

import java.nio.ByteBuffer;

public class GetDeviceDataCommand<T extends ConnectionConfig> extends ResultCommand<T> {

    private T target;

    public GetDeviceDataCommand(byte index, T target) {
        this.target = target;

        // Two bytes hold the access mode plus target.toBytes(), so the target must encode to one
        // byte or put overflows the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(AccessMode.GET.getValue());
        buffer.put(target.toBytes());

        frame = new DeviceFrame(index, CommandCode.DEVICE_DATA.getValue() , buffer.array());
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {
        target.validate(data);
    }

    @Override
    protected T decodeResponse(byte[] data) {
        target.parse(data);
        return target;
    }
}
