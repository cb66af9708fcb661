/*
 * Writes a setting to EEPROM and applies the validated reply back into that same setting.
 * buildCommands queues a non-save write followed by a save write, or only the save write.
 */
package app.reader.command;

import app.device.param.Setting;
import com.util.exceptions.ErrorParameterException;
import protocol.CommandCode;
import protocol.DeviceFrame;
import protocol.ResultCommand;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class WriteEepromCommand<T extends Setting> extends ResultCommand<T> {

    private T data;
    private byte index;
    private boolean isSave;

    public WriteEepromCommand(byte index, boolean isSave, T data) {
        this.index = index;
        this.isSave = isSave;
        this.data = data;
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {
        this.data.validate(data);
    }

    /**
     * The frame is built here rather than in the constructor, so it uses the setting's encode
     * output at the time the request is built.
     */
    @Override
    public byte[] buildRequest() {
        frame = new DeviceFrame(index, CommandCode.WRITE_EEPROM.getValue(), data.encode(isSave));
        return frame.getData();
    }

    /**
     * When needTurnOff is false, the deque holds a write with isSave false and then one with
     * isSave true; when it is true, only the save write. The raw Deque lets callers choose R, so a
     * mismatched type fails only when an element is cast.
     */
    public static <T extends Setting, R> Deque<R> buildCommands(byte index, boolean needTurnOff, T data) {
        Deque commands = new ConcurrentLinkedDeque<>();

        if (!needTurnOff) {
            commands.add(new WriteEepromCommand<T>(index, false, data));
        }

        commands.add(new WriteEepromCommand<T>(index, true, data));

        return commands;
    }

    @Override
    public T decodeResponse(byte[] data) {
        this.data.applyFrom(data);
        return this.data;
    }
}
