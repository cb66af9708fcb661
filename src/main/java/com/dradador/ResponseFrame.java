package com.dradador;

import app.transport.Frame;

public class ResponseFrame implements Frame {

    private byte[] data = null;

    public ResponseFrame(byte[] inputBuffer, int inputBufferStart, int packetLength) {
        if (packetLength > 0) {
            try {
                data = new byte[packetLength];
                System.arraycopy(inputBuffer, inputBufferStart, data, 0, packetLength);
            } catch (Exception e) {
                data = null;
            }
        }
    }

    public ResponseFrame(char commandSet, String payload, boolean hasChecksum) {
        buildFrame((byte) commandSet, payload, hasChecksum);
    }

    private void buildFrame(byte commandCode, String payload, boolean hasChecksum) {
        StringBuffer tempBuffer = new StringBuffer();
        int payloadLength = (payload != null) ? payload.length() : 0;
        int sum = 0;
        int index = 0;

        // Start byte and command set
        tempBuffer.append(String.format("\u0002%c", commandCode));

        // Command
        if (payloadLength > 0) {
            tempBuffer.append(payload);
        }

        // Checksum placeholder
        if (hasChecksum) {
            tempBuffer.append("  ");
        }

        // Frame end
        tempBuffer.append("\r");

        data = tempBuffer.toString().getBytes();

        if (hasChecksum) {
            for (index = 1; index < payloadLength + 2; index++) {
                sum += data[index];
                sum = (sum & 0xff);
            }
            data[index] = (byte) ((sum >> 4) & 0x0f);
            data[index + 1] = (byte) (sum & 0x0f);

            // Turn the two checksum nibbles into hex characters
            for (; index < payloadLength + 4; index++) {
                if (data[index] < 0x0A) {
                    data[index] = (byte) (data[index] | 0x30);
                } else {
                    data[index] = (byte) (data[index] + 0x37);
                }
            }
        }
    }


    @Override
    public boolean isValid() {
        // 'A' acknowledges the command
        return (data[1] == 'A');
    }

    @Override
    public boolean isComplete() {
        return (data[data.length - 1] == '\r' && data[0] == 0x02);
    }

    @Override
    public boolean isEvent() {
        return (data[1] != 'A' && data[1] != 'N');
    }

    @Override
    public byte[] getEncoded() {
        int length = getPayloadLength();
        byte[] payload = null;

        if (length > 0) {
            payload = new byte[length];
            System.arraycopy(data, 2, payload, 0, length);
        }

        return payload;
    }

    @Override
    public boolean isError() {
        // 'N' rejects the command
        return (data[1] == 'N');
    }

    public int getPayloadLength() {
        // Start byte, command code and frame end are not payload
        return data.length - 3;
    }

    @Override
    public byte[] getData() {
        byte[] resultFrame = null;
        if (data != null) {
            resultFrame = new byte[data.length];
            System.arraycopy(data, 0, resultFrame, 0, data.length);
        }
        return resultFrame;
    }


}
