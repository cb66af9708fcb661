/*
 * Writes a connection configuration to the device with the DEVICE_DATA code. The payload is a
 * three-byte header followed by the configuration's own bytes, and nothing is decoded from the
 * reply.
 */
package app.reader.command;

import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.transport.AccessMode;
import reader.message.transport.ConnectionConfig;
import com.util.exceptions.ErrorParameterException;

import java.nio.ByteBuffer;

public class DeviceDataCommand extends ResultCommand<Void>
{

    public DeviceDataCommand(byte address, ConnectionConfig config)
    {
        // toBytes() is called once and its length sizes the buffer, so header plus body fill it
        // exactly and array() returns no spare bytes; a 6-byte config gives a 9-byte payload.
        byte[] subData = config.toBytes();
        ByteBuffer data = ByteBuffer.allocate(3 + subData.length);
        // The header order is fixed: access mode SET, then the config's type byte, then the data
        // flag.
        data.put(AccessMode.SET.getValue());
        data.put(config.getType().getValue());
        data.put(DataFlag.NONE.getValue());
        data.put(subData);

        super.frame = new DeviceFrame(
                address,
                CommandCode.DEVICE_DATA.getValue(),
                data.array()
        );
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }

    @Override
    public Void decodeResponse(byte[] array)
    {
        return null;
    }

    /**
     * Single-byte flag that fills the third header byte of DEVICE_DATA payloads; this command
     * always sends NONE.
     */
    public enum DataFlag
    {
        NONE((byte) 0x00),
        DEFAULT((byte) 0xFF),
        ;

        private byte mValue;
        DataFlag(byte value)
        {
            mValue = value;
        }

        public byte getValue()
        {
            return mValue;
        }
    }
}
