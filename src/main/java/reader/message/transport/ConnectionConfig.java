/*
 * Contract for a transport configuration: it reports its type, validates and parses raw bytes, and
 * serializes itself back to bytes.
 */
package reader.message.transport;

import com.util.exceptions.ErrorParameterException;

public abstract class ConnectionConfig {

    public abstract TransportType getType();

    public abstract void validate(byte[] bytes) throws ErrorParameterException;

    public abstract void parse(byte[] bytes);

    public abstract byte[] toBytes();


}
