/*
 * Joins a Wi-Fi network by sending +CWJAP_DEF="ssid","password" over the WIFI transport, and waits
 * longer for the reply.
 */
package app.reader.command;

import protocol.CommandMode;
import protocol.Transport;
import com.util.exceptions.ErrorParameterException;

public class WifiJoinCommand extends ExtraCommand<Void>
{
    public WifiJoinCommand(byte address, String ssid, String password)
    {
        super(address, Transport.WIFI, CommandMode.DIRECT, "+CWJAP_DEF=\"" + ssid + "\",\"" + password + "\"");
    }

    @Override
    protected void checkResult(byte[] array) throws ErrorParameterException {

    }

    /**
     * Returns 15000 ms instead of the inherited timeout, which gives the join reply fifteen
     * seconds.
     */
    @Override
    public int getTimeoutMillis()
    {
        return 15000;
    }

    @Override
    protected Void decodeResponse(byte[] array)
    {
        return null;
    }
}
