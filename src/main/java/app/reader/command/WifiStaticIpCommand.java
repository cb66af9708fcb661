/*
 * Sends a WiFi-transport text command that sets a default static IP, gateway and netmask; the
 * reply carries no value.
 */
package app.reader.command;

import com.util.exceptions.ErrorParameterException;
import protocol.CommandMode;
import protocol.Transport;

public class WifiStaticIpCommand extends ExtraCommand<Void> {

    public WifiStaticIpCommand(byte target,String ipaddress, String gateway, String netmask) {
        super(target, Transport.WIFI, CommandMode.DIRECT, "+CIPSTA_DEF=\"" + ipaddress + "\",\"" + gateway + "\",\"" + netmask + "\"");
    }

    @Override
    protected void checkResult(byte[] data) throws ErrorParameterException {

    }


    @Override
    public Void decodeResponse(byte[] data) {
        return null;
    }

}
