/*
 * Configures a remote-host connection as a timeout plus a socket address. The main constructor
 * checks the timeout and builds the outgoing payload at once, and toBytes returns that stored
 * payload. parse reads a response layout into the address field without touching the payload. The
 * no-argument constructor gives a payload holding only the transport type byte.
 */
package reader.message.transport;

import com.util.exceptions.ErrorParameterException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class RemoteHostConfig extends ConnectionConfig {

    /**
     * Bytes returned by toBytes; set only in the constructors.
     */
    private byte[] payload;
    /**
     * The given or decoded address; null when none was given or the response carried none.
     */
    private AddressParam address;

    public RemoteHostConfig(int timeout, InetSocketAddress address) throws ErrorParameterException {
        // The timeout shares the first byte with the protocol, shifted left by 2, so values 0 to 7
        // fit in three bits.
        if (timeout < 0 || timeout > 7)
            throw new ErrorParameterException("Connect Timeout: " + timeout);
        if (address != null) {
            this.address = new AddressParam(timeout, address);
            // Size is 3 header bytes plus the host address text. For example, timeout 3 and port
            // 8080 give 0C 1F 90 followed by the ASCII of the IP string. getHostAddress returns a
            // numeric literal, so its char count matches its byte count.
            ByteBuffer buffer = ByteBuffer.allocate(3 + (address.getAddress().getHostAddress().length()));
            buffer.put((byte) ((timeout << 2) | (Protocol.TCP.getValue())));
            buffer.put((byte) ((address.getPort() & 0xFF00) >> 8));
            buffer.put((byte) (address.getPort() & 0x00FF));
            buffer.put((address.getAddress().getHostAddress().getBytes()));
            this.payload = buffer.array();
        } else {
            // A null address leaves address null and the payload empty.
            payload = new byte[0];
        }
    }

    @Override
    public TransportType getType() {
        return TransportType.REMOTE_HOST;
    }

    @Override
    public void validate(byte[] bytes) throws ErrorParameterException {

    }

    @Override
    public byte[] toBytes() {
        return this.payload;
    }

    public AddressParam getAddress() {
        return address;
    }

    public enum Protocol {
        /**
         * Only TCP is used when the payload is built.
         */
        TCP((byte) 0x00), UDP((byte) 0x01), SSL((byte) 0x02);
        private byte mValue;

        Protocol(byte value) {
            mValue = value;
        }

        public byte getValue() {
            return mValue;
        }
    }


    @Override
    public void parse(byte[] bytes) {
        try {
            // Byte 0 is not read. Byte 1 holds flags, bytes 2 and 3 hold the big-endian port, and
            // the rest holds the host text. Inputs of 3 bytes or fewer clear the address.
            if (bytes != null && bytes.length > 3) {
                // If any of the top three bits of byte 1 is set, there is no address.
                if ((bytes[1] & 0xE0) != 0x00) {
                    this.address = null;
                } else {
                    byte[] addressBytes = new byte[bytes.length - 4];//捨掉前面的flag 以及TCP port
                    System.arraycopy(bytes, 4, addressBytes, 0, addressBytes.length);
                    // getByName resolves the text, which may mean a host name lookup; if the host
                    // cannot be resolved, the exception is printed and the previous address is
                    // kept.
                    InetAddress address = InetAddress.getByName(new String(addressBytes));
                    int port = ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
                    InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                    // The timeout is read back from bits 2 to 4 of byte 1; for example, 0x0C gives
                    // 3.
                    this.address = new AddressParam((bytes[1] & 0x1C) >> 2, socketAddress);
                }
            } else {
                this.address = null;
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public RemoteHostConfig() {
        // Here the payload is only the REMOTE_HOST byte, 0x10.
        this.payload = new byte[]{getType().getValue()};
    }

    public static class AddressParam {
        private InetSocketAddress socketAddress;
        private int timeout;

        public AddressParam(int timeout, InetSocketAddress socketAddress) {
            this.socketAddress = socketAddress;
            this.timeout = timeout;
        }

        public int getTimeout() {
            return timeout;
        }

        public InetSocketAddress getSocketAddress() {
            return socketAddress;
        }
    }
}
