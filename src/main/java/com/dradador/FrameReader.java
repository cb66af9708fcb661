/*
 * Cuts reader replies out of the byte stream: a frame starts with 0x02 at index 0 and must end
 * with a carriage return, and each accepted frame is copied into a ResponseFrame.
 */
package com.dradador;

import app.transport.Frame;
import app.transport.FrameParser;

public class FrameReader extends FrameParser {

    public FrameReader(FrameParser chainedFrameParser) {
        super(chainedFrameParser, 500);
    }

    @Override
    protected byte getStartByte() {
        return 0x02;
    }

    @Override
    protected int getStartIndex() {
        return 0;
    }

    @Override
    protected boolean isValidFrame(byte[] inputBuffer, int packetLength) {
        // Three bytes is the shortest frame: start byte, reply code and terminator, matching the
        // three bytes that ResponseFrame excludes from its payload length.
        return (packetLength >= 3 && inputBuffer[packetLength - 1] == '\r');
    }

    @Override
    protected Frame buildFrame(byte[] validFrame, int packetLength) {
        return new ResponseFrame(validFrame, 0, packetLength);
    }
}
