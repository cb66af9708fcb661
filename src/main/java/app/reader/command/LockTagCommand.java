/*
 * Encodes a lock-tag request as the password followed by one bank/action byte pair per map entry;
 * the reply carries no value.
 */
package app.reader.command;

import com.dradador.parameters.LockAction;
import com.dradador.parameters.MemoryBank;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;
import reader.message.PasswordCommand;

import java.nio.ByteBuffer;
import java.util.Map;

public class LockTagCommand extends ResultCommand<Void> {

    public LockTagCommand(byte target, PasswordCommand password, Map<MemoryBank, LockAction> multipleAction) {
        // Each entry takes exactly two bytes, so two banks need the password length plus 4.
        ByteBuffer byteBuffer = ByteBuffer.allocate(password.toBytes().length + multipleAction.size() * 2);

        byteBuffer.put(password.toBytes());
        // Pairs go out in the map's iteration order, so a LinkedHashMap or EnumMap fixes their
        // order in the frame while a HashMap promises none.
        for (Map.Entry<MemoryBank, LockAction> element : multipleAction.entrySet()) {
            byteBuffer.put(element.getKey().getValue());
            byteBuffer.put(element.getValue().getValue());
        }

        frame = new DeviceFrame(target, CommandCode.LOCK_TAG.getValue(), byteBuffer.array());
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }

    @Override
    public Void decodeResponse(byte[] data) {
        return null;
    }
}
