// Stand-in for the UHF RFID reader device, for development and tests; not the reader's firmware.
// The core: request bytes in, reply bytes out, from real state (EEPROM bytes, tags, GPIO, network
// settings). Events (cid 0x11) go out through the event sink.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class ReaderCore {
    // protocol.ErrorCode values
    static final int ERR_REQUEST = 0xFA, ERR_PARAM = 0xF8, ERR_PROTO_CRC = 0xF6, ERR_CHIP_NORESP = 0xF0,
            ERR_GEN2_ACCESS = 0xDE, ERR_GEN2_PRIVILEGES = 0x82, ERR_GEN2_MEMORY_OVERRUN = 0x83,
            ERR_GEN2_MEMORY_LOCK = 0x84;
    static final int ACK = 0x06, NAK = 0x15, EVENT = 0x11;
    private static final java.nio.charset.Charset ISO = StandardCharsets.ISO_8859_1;
    private static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    public static final int EEPROM_SIZE = 0x130;
    /** The byte kept at EEPROM 0x12 while in command mode (any byte but 0x00 and 0xFF). */
    public static final int COMMAND_MODE = 0x01;

    /** A request the reader refuses: answered with a NAK carrying this protocol error code. */
    static final class Nak extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Nak(int code) { super(null, null, false, false); this.code = code; }
    }

    /** One select condition: the mask's bits must match the bank's bits from bitPointer on. */
    public record Select(int bank, int bitPointer, int bitLength, byte[] mask) {
        boolean matches(Tag tag) {
            byte[] m = tag.getMemory(bank);
            for (int i = 0; i < bitLength; i++) {
                int at = bitPointer + i;
                if (at / 8 >= m.length || bit(m, at) != bit(mask, i)) return false;
            }
            return true;
        }

        private static int bit(byte[] b, int i) { return (b[i / 8] >> (7 - i % 8)) & 1; }
    }

    private final String model, mac, firmware = "1.0.0-standin", bleFirmware = "BLE 1.0.0-standin";
    private final byte[] eeprom = new byte[EEPROM_SIZE];
    private final List<Tag> field = new ArrayList<>();
    private final List<Select> selects = new ArrayList<>();
    private final List<String> extraTexts = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long lastChunk;
    private int address, inventoryOption, session, target, triggers, eventConfig, remotePort, remoteFlags;
    private int gpioInputs = 0x3F10, gpioLevels; // IO_4 and IO_8..IO_13 are inputs
    private boolean reading, dhcp = true;
    private String bleName, ssid = "", wifiPassword = "", remoteHost;
    private String[] staticIp = {"", "", ""}; // ip, mask, gateway
    private volatile Consumer<byte[]> sink;
    private volatile int intervalMillis = 250;
    private volatile Thread ticker;

    public ReaderCore(String model) {
        this.model = model;
        int h = model.hashCode();
        mac = String.format("02:00:%02x:%02x:%02x:%02x", h >>> 24, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF);
        bleName = model + "-" + getDeviceId().substring(8); // the SDK keeps the part after the "-" on a rename
        int[][] defaults = {{0x00, 20}, {0x01, 0xB0}, {0x02, 0x03}, {0x04, 0x0C}, {0x08, 0x04}, {0x09, 1},
                {0x0A, 1}, {0x0E, 0x83}, {0x12, COMMAND_MODE}, {0x13, 5}, {0x14, 1}, {0x15, 10}, {0x16, 0x04},
                {0x19, 0x05}, {0x1E, 0x01}, {0x1F, 4}, {0x121, ','}};
        for (int[] d : defaults) eeprom[d[0]] = (byte) d[1];
        // Channels 865.7, 866.3, 866.9 and 867.5 MHz: 3 bytes each in kHz, high byte first.
        System.arraycopy(Tag.hex("0D35A40D37FC0D3A540D3CAC"), 0, eeprom, 0x28, 12);
        Arrays.fill(eeprom, 0x100, 0x120, (byte) 0xFF); // empty prefix and suffix
        String user = "00".repeat(64);
        field.add(new Tag("300833B2DDD9014000000001", "E20034120000000000000001", user, "00000000", "00000000"));
        field.add(new Tag("E20000000000000000000002", "E20034120000000000000002", user, "12345678", "87654321"));
        field.add(new Tag("1111222233334444", "E20034120000000000000003", user, "00000000", "00000000"));
    }

    // --- public API for fronts and tests

    public void setEventSink(Consumer<byte[]> sink) { this.sink = sink; }
    public void setEventIntervalMillis(int millis) { intervalMillis = millis; }
    public String getModel() { return model; }
    /** The Wi-Fi MAC without colons, upper case; the discovery reply's id. */
    public String getDeviceId() { return mac.replace(":", "").toUpperCase(); }
    public String getWifiMac() { return mac; }
    public synchronized String getBleName() { return bleName; }
    public String getFirmware() { return firmware; }
    /** The UDP discovery reply: GA<id>/<tcp port>/<mac>/<firmware>/<clients>/<MODEL>_<n>. */
    public String discoveryReply(int tcpPort, int clients) {
        String id = getDeviceId();
        return "GA" + id + "/" + tcpPort + "/" + mac + "/" + firmware + "/" + clients + "/" + model + "_" + id.substring(8);
    }

    public synchronized List<Tag> getTags() { return new ArrayList<>(field); }
    public synchronized void addTag(Tag tag) { field.add(tag); }
    /** Takes a tag out of the field; while inventory runs with remove events, sends its 'R' event. */
    public boolean removeTag(String epcHex) {
        byte[] event = null;
        boolean found = false;
        synchronized (this) {
            for (Tag t : field) {
                if (t.getEpcHex().equalsIgnoreCase(epcHex)) {
                    if (removeEventsOn() && selected(t)) event = tagEvent('R', t);
                    found = field.remove(t);
                    break;
                }
            }
        }
        emit(event);
        return found;
    }

    /** Changes an input pin's level (pin 0..7) and sends the 'D' event. */
    public void setGpioInput(int pin, boolean high) {
        if (pin < 0 || pin > 7) throw new IllegalArgumentException("pin " + pin);
        byte[] event;
        synchronized (this) {
            gpioLevels = high ? gpioLevels | (1 << pin) : gpioLevels & ~(1 << pin);
            // 'D', then [00 (GPIO), pin, level, maskHi, maskLo, levelsHi, levelsLo]; the event numbers
            // pin n as bit n + 8 (the SDK looks pin - 8 up), so pins 0..7 sit in the high bytes
            event = frame(address, EVENT, new byte[]{'D', 0x00, (byte) pin, (byte) (high ? 1 : 0), (byte) (1 << pin),
                    0, (byte) gpioLevels, 0});
        }
        emit(event);
    }

    public synchronized boolean getGpioLevel(int pin) { return (gpioLevels >> pin & 1) == 1; }
    public synchronized int getTriggerState() { return triggers; }
    public synchronized byte[] readEeprom(int address, int length) { return Arrays.copyOfRange(eeprom, address, address + length); }
    public synchronized void writeEeprom(int address, byte[] value) { System.arraycopy(value, 0, eeprom, address, value.length); }
    public synchronized boolean isReading() { return reading; }
    public synchronized int getInventoryOption() { return inventoryOption; }
    public synchronized List<Select> getSelectConditions() { return new ArrayList<>(selects); }
    public synchronized int getSelectSession() { return session; }
    public synchronized int getSelectTarget() { return target; }
    /** Every text that came through the extra command (0xEA), in order of arrival. */
    public synchronized List<String> getExtraCommandTexts() { return List.copyOf(extraTexts); }
    public synchronized String getSsid() { return ssid; }
    public synchronized String getWifiPassword() { return wifiPassword; }
    public synchronized boolean isDhcp() { return dhcp; }
    /** The static address as the last command gave it: {ip, mask, gateway}. */
    public synchronized String[] getStaticIp() { return staticIp.clone(); }
    /** Remote host or null when none is set. */
    public synchronized String getRemoteHost() { return remoteHost; }
    public synchronized int getRemotePort() { return remotePort; }
    public synchronized int getRemoteTimeout() { return (remoteFlags >> 2) & 0x07; }
    /** Stops the events. */
    public synchronized void close() { reading = false; ticker = null; }

    /** Takes request bytes as they arrive (split or joined frames) and returns the reply bytes. */
    public synchronized byte[] receive(byte[] chunk) {
        long now = System.currentTimeMillis();
        if (now - lastChunk > 1000 || pending.size() > 4096) pending.reset(); // drop a stale partial frame
        lastChunk = now;
        pending.write(chunk, 0, chunk.length);
        byte[] b = pending.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            if (b[i] == 0x01) {
                int n = b.length - i < 6 ? 6 : (b[i + 3] & 0xFF) + 6;
                if (b.length - i < n) break;
                out.writeBytes(binary(Arrays.copyOfRange(b, i, i + n)));
                i += n;
            } else if (b[i] == 0x02) {
                int end = i;
                while (end < b.length && b[end] != 0x0D) end++;
                if (end == b.length) break;
                out.writeBytes(ascii(new String(b, i + 1, end - i - 1, ISO)));
                i = end + 1;
            } else {
                i++; // neither frame starts here
            }
        }
        pending.reset();
        pending.write(b, i, b.length - i);
        return out.toByteArray();
    }

    public static byte[] frame(int address, int cid, byte[] payload) {
        byte[] f = concat(new byte[]{1, (byte) address, (byte) cid, (byte) payload.length}, payload, new byte[2]);
        int crc = crc16(f, 1, payload.length + 3);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    public static int crc16(byte[] b, int start, int length) {
        int crc = 0xFFFF;
        for (int i = start; i < start + length; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    // --- binary frames

    private byte[] binary(byte[] f) {
        int n = f.length;
        address = f[1] & 0xFF;
        if (crc16(f, 1, n - 3) != u16(f, n - 2)) return nak(ERR_PROTO_CRC);
        byte[] p = Arrays.copyOfRange(f, 4, n - 2);
        try {
            switch (f[2] & 0xFF) {
                case 0x10: return firmware(p);
                case 0x12: return activeMode(p);
                case 0x22: return eepromWrite(p);
                case 0x24: return eepromRead(p);
                case 0x39: return writeTag(p);
                case 0x3B: return readTag(p);
                case 0x3D: return inventoryOption(p);
                case 0x61: return lock(p);
                case 0x63: return kill(p);
                case 0x80: return tagEx(p, true);
                case 0x81: return tagEx(p, false);
                case 0xB0: return buzzer(p);
                case 0xDC: return deviceControl(p);
                case 0xDD: return deviceData(p);
                case 0xEA: return extra(p);
                default: return nak(ERR_REQUEST);
            }
        } catch (Nak e) {
            return nak(e.code);
        } catch (RuntimeException e) { // a payload too short for its command
            return nak(ERR_PARAM);
        }
    }

    private byte[] ack(byte[] payload) { return frame(address, ACK, payload); }

    private byte[] nak(int code) { return frame(address, NAK, new byte[]{(byte) code}); }

    private static void check(boolean ok) throws Nak { if (!ok) throw new Nak(ERR_PARAM); }
    private static int u16(byte[] p, int i) { return (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF); }

    private byte[] firmware(byte[] p) throws Nak {
        check(p.length == 1 && p[0] == 0);
        return ack(firmware.getBytes(ISO));
    }

    private byte[] activeMode(byte[] p) throws Nak {
        check(p.length == 1 || p.length == 2);
        int mode = p[0] & 0xFF;
        eeprom[0x12] = p[0];
        eventConfig = p.length == 2 ? p[1] & 0xFF : eeprom[0x0E] & 0xFF;
        reading = mode == 0x00 || mode == 0xFF;
        if (reading && ticker == null) {
            ticker = new Thread(this::tickLoop, "standin-events");
            ticker.setDaemon(true);
            ticker.start();
        } else if (!reading) {
            ticker = null;
        }
        return ack(new byte[]{p[0]});
    }

    /** [addrHi (|0x80 for addresses up to 0xFF), addrLo, len]: the len bytes at that address. */
    private byte[] eepromRead(byte[] p) throws Nak {
        check(p.length == 3);
        int at = u16(p, 0) & 0x7FFF, len = p[2] & 0xFF;
        check(len > 0 && at + len <= EEPROM_SIZE);
        return ack(Arrays.copyOfRange(eeprom, at, at + len));
    }

    /** [addrHi (|0x80), addrLo, value...]: stores the value and echoes it. */
    private byte[] eepromWrite(byte[] p) throws Nak {
        check(p.length > 2);
        int at = u16(p, 0) & 0x7FFF, len = p.length - 2;
        check(at + len <= EEPROM_SIZE);
        check(at > 0 || (p[2] >= 1 && p[2] <= 27)); // RF power is 1..27
        System.arraycopy(p, 2, eeprom, at, len);
        return ack(Arrays.copyOfRange(p, 2, p.length));
    }

    // --- tag access

    /** The tag a password header picks: [(pwd ? 0x80 : 0) | epcLen, pwd(4)?, epc(epcLen)]. */
    private final class Access {
        final Tag tag;
        final boolean secured;
        final int next;

        Access(byte[] p) throws Nak {
            int i = 1, n = p[0] & 0x7F;
            byte[] pwd = null;
            if ((p[0] & 0x80) != 0) {
                pwd = Arrays.copyOfRange(p, 1, 5);
                i = 5;
            }
            check(i + n <= p.length);
            byte[] epc = Arrays.copyOfRange(p, i, i + n);
            next = i + n;
            Tag found = field.stream().filter(t -> selected(t) && (n == 0 || Arrays.equals(t.getEpc(), epc)))
                    .findFirst().orElseThrow(() -> new Nak(ERR_CHIP_NORESP));
            if (pwd != null && !found.isAccessPassword(pwd)) throw new Nak(ERR_GEN2_ACCESS);
            tag = found;
            secured = pwd != null || !found.hasAccessPassword();
        }
    }

    /** Multi read (0x3B): ACK [ranges, PC, EPC], one ACK per range [bank, aH, aL, data], empty ACK. */
    private byte[] readTag(byte[] p) throws Nak {
        Access a = new Access(p);
        check(a.next < p.length && (p.length - a.next) % 5 == 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ack(concat(new byte[]{(byte) ((p.length - a.next) / 5)}, a.tag.getPcEpc())));
        for (int i = a.next; i < p.length; i += 5) {
            int bank = p[i] & 0x1F, word = u16(p, i + 1);
            try {
                byte[] data = a.tag.read(bank, word, u16(p, i + 3), a.secured); // banks hold at most 128 bytes
                out.writeBytes(ack(concat(new byte[]{(byte) bank, p[i + 1], p[i + 2]}, data)));
            } catch (Nak e) {
                out.writeBytes(ack(new byte[]{(byte) (bank | 0x20), p[i + 1], p[i + 2], 0x00, (byte) e.code}));
            }
        }
        out.writeBytes(ack(new byte[0]));
        return out.toByteArray();
    }

    /** Multi write (0x39): requests [bank|flag, aH, aL, wordsH, wordsL, data]; all checked first. */
    private byte[] writeTag(byte[] p) throws Nak {
        Access a = new Access(p);
        List<int[]> requests = new ArrayList<>();
        for (int i = a.next; i < p.length; ) {
            int bank = p[i] & 0x1F, word = u16(p, i + 1), bytes = u16(p, i + 3) * 2;
            check(i + 5 + bytes <= p.length);
            a.tag.checkWrite(bank, word, bytes, a.secured);
            requests.add(new int[]{i, bank, word, bytes});
            i += 5 + bytes;
        }
        check(!requests.isEmpty());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ack(concat(new byte[]{(byte) requests.size()}, a.tag.getPcEpc())));
        for (int[] r : requests) {
            a.tag.write(r[1], r[2], Arrays.copyOfRange(p, r[0] + 5, r[0] + 5 + r[3]));
            out.writeBytes(ack(Arrays.copyOfRange(p, r[0], r[0] + 5)));
        }
        out.writeBytes(ack(new byte[0]));
        return out.toByteArray();
    }

    /** Lock (0x61): password header, then [bank, action] pairs; needs the secured state. */
    private byte[] lock(byte[] p) throws Nak {
        Access a = new Access(p);
        check(a.next < p.length && (p.length - a.next) % 2 == 0);
        if (!a.secured) throw new Nak(ERR_GEN2_PRIVILEGES);
        for (int i = a.next; i < p.length; i += 2) a.tag.checkLock(p[i] & 0xFF, p[i + 1] & 0xFF);
        for (int i = a.next; i < p.length; i += 2) a.tag.lock(p[i] & 0xFF, p[i + 1] & 0xFF);
        return ack(a.tag.getPcEpc());
    }

    /** Kill (0x63): password header, 4 kill password bytes, one trailing byte. */
    private byte[] kill(byte[] p) throws Nak {
        Access a = new Access(p);
        check(p.length - a.next == 5);
        a.tag.kill(Arrays.copyOfRange(p, a.next, a.next + 4));
        field.remove(a.tag);
        // The tag's 'R' event follows the ACK on the same channel.
        return concat(ack(a.tag.getPcEpc()), removeEventsOn() ? tagEvent('R', a.tag) : new byte[0]);
    }

    /** Write tag ex (0x80: password header, 01 (EPC bank), new EPC), read tag ex (0x81: header, 01): [PC, EPC]. */
    private byte[] tagEx(byte[] p, boolean write) throws Nak {
        Access a = new Access(p);
        check((write ? p.length - a.next > 1 : p.length - a.next == 1) && p[a.next] == 0x01);
        if (write) {
            byte[] epc = Arrays.copyOfRange(p, a.next + 1, p.length);
            a.tag.checkWrite(Tag.EPC, 2, (epc.length + 1) / 2 * 2, a.secured);
            a.tag.writeEpc(epc);
        }
        return ack(a.tag.getPcEpc());
    }

    // --- options, GPIO, network

    /** 0x3D: [01, option] set, [FF] get, [02, session, target, selects...] set, [03, selects...] append. */
    private byte[] inventoryOption(byte[] p) throws Nak {
        int sub = p[0] & 0xFF, i = sub == 0x02 ? 3 : 1;
        if (sub == 0xFF && p.length == 1) return ack(new byte[]{(byte) inventoryOption});
        if (sub == 0x01 && p.length == 2) {
            inventoryOption = p[1] & 0xFF;
            return ack(p);
        }
        check(sub == 0x03 || sub == 0x02 && p.length >= 3 && p[1] >= 0 && p[1] <= 4 && p[2] >= 0 && p[2] <= 2);
        List<Select> parsed = new ArrayList<>();
        // Each condition: [bank, bitPointerHi, bitPointerLo, bitLength, mask of (bitLength + 7) / 8 bytes]
        while (i < p.length) {
            int bits = p[i + 3] & 0xFF, end = i + 4 + (bits + 7) / 8;
            check(p[i] >= 0 && p[i] <= 3 && end <= p.length);
            parsed.add(new Select(p[i], u16(p, i + 1), bits, Arrays.copyOfRange(p, i + 4, end)));
            i = end;
        }
        if (sub == 0x02) {
            session = p[1];
            target = p[2];
            selects.clear();
        }
        selects.addAll(parsed);
        return ack(p);
    }

    private byte[] buzzer(byte[] p) throws Nak {
        check(p.length == 2 && (p[0] == 0 || p[0] == 1));
        return ack(p);
    }

    /** 0xDC: [00 GPIO | 01 trigger, 01 get | 02 set, (pin|source, state)...]. */
    private byte[] deviceControl(byte[] p) throws Nak {
        int function = p[0], op = p[1];
        check((function == 0 || function == 1) && (op == 1 ? p.length == 2 : op == 2 && p.length % 2 == 0));
        if (op == 1 && function == 0)
            return ack(new byte[]{0x00, 0x01, (byte) gpioInputs, (byte) (gpioInputs >> 8), (byte) gpioLevels, (byte) (gpioLevels >> 8)});
        if (op == 1) return ack(new byte[]{(byte) triggers});
        for (int i = 2; i < p.length; i += 2) {
            int pin = p[i], state = p[i + 1];
            check((state == 0 || state == 1) && pin >= 0);
            check(function == 0 ? pin <= 13 && (gpioInputs >> pin & 1) == 0 : pin <= 1);
        }
        for (int i = 2; i < p.length; i += 2) {
            int bit = 1 << p[i];
            if (function == 0) gpioLevels = p[i + 1] == 1 ? gpioLevels | bit : gpioLevels & ~bit;
            else triggers = p[i + 1] == 1 ? triggers | bit : triggers & ~bit;
        }
        return ack(p);
    }

    /** 0xDD remote host: set [01, 10, flag, (flags, portHi, portLo, host)?], get [00, 10]. */
    private byte[] deviceData(byte[] p) throws Nak {
        check(p[1] == 0x10);
        if (p[0] == 0x00 && p.length == 2) {
            if (remoteHost == null) return ack(new byte[]{0x10});
            return ack(concat(new byte[]{0x10, (byte) remoteFlags, (byte) (remotePort >> 8), (byte) remotePort},
                    remoteHost.getBytes(ISO)));
        }
        check(p[0] == 0x01 && p.length >= 3 && (p[2] == 0x00 || p[2] == (byte) 0xFF));
        if (p.length == 3 || p[2] == (byte) 0xFF) {
            setRemote(null, 0, 0);
        } else {
            String host = new String(p, 6, p.length - 6, ISO);
            check(p.length > 6 && (p[3] & 0xE3) <= 2 && isIpv4(host));
            setRemote(host, u16(p, 4), p[3] & 0xFF);
        }
        return ack(p);
    }

    private void setRemote(String host, int port, int flags) { remoteHost = host; remotePort = port; remoteFlags = flags; }

    /** 0xEA: [transport (00 Wi-Fi, 03 gateway), 00, UTF-8 text]; settings are acknowledged with their text. */
    private byte[] extra(byte[] p) throws Nak {
        check(p.length > 2 && p[1] == 0 && (p[0] == 0 || p[0] == 3));
        String text = new String(p, 2, p.length - 2, UTF8), rest = text.substring(1);
        extraTexts.add(text);
        String[] q;
        if (p[0] == 0) {
            if (text.equals("+CIPSTAMAC_CUR?")) { // the quoted MAC in 8-byte chunks, then an empty ACK
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                String quotedMac = "\"" + mac + "\"";
                for (int i = 0; i < quotedMac.length(); i += 8)
                    out.writeBytes(ack(quotedMac.substring(i, Math.min(quotedMac.length(), i + 8)).getBytes(ISO)));
                return concat(out.toByteArray(), ack(new byte[0]));
            }
            if (text.equals("+CWQAP")) ssid = wifiPassword = "";
            else if (text.matches("\\+CWDHCP=1,[01]")) dhcp = text.endsWith("1");
            else if (text.startsWith("+CWJAP_DEF=") && !(q = quoted(text, 2))[0].isEmpty()) {
                ssid = q[0];
                wifiPassword = q[1];
            } else if (text.startsWith("+CIPSTA_DEF=") && isIpv4(q = quoted(text, 3))) {
                staticIp = new String[]{q[0], q[2], q[1]}; // the text's order: ip, gateway, netmask
            } else throw new Nak(ERR_PARAM);
            return ack(text.getBytes(UTF8));
        }
        switch (text.charAt(0)) {
            case 0x10: // device information
                check(rest.isEmpty());
                return ack(("GWCOMM," + model + "," + firmware).getBytes(ISO));
            case '@':
                check(rest.isEmpty());
                return ack(mac.toUpperCase().getBytes(ISO));
            case '0': // BLE name between quotes, commas escaped
                check(rest.isEmpty());
                return ack(("\"" + bleName.replace(",", "\\,") + "\"").getBytes(UTF8));
            case '1':
                q = quoted(text, 1);
                check(!q[0].isEmpty() && q[0].length() <= 20);
                bleName = q[0];
                break;
            case 'A':
                q = quoted(text, 2);
                ssid = q[0];
                wifiPassword = q[1];
                break;
            case 'S': // ip, mask, gateway, dns1, dns2
                q = rest.split(",", -1);
                check(q.length == 5 && isIpv4(q[0], q[1], q[2]));
                staticIp = Arrays.copyOf(q, 3);
                break;
            case 'R': // work mode: only the text is kept
                check(rest.matches("[01]"));
                break;
            case 'V': // V0,,,timeout or V1,host,port,timeout
                q = rest.split(",", -1);
                check(q.length == 4 && q[3].matches("[0-7]"));
                if (q[0].equals("0") && (q[1] + q[2]).isEmpty()) {
                    setRemote(null, 0, Integer.parseInt(q[3]) << 2);
                } else {
                    check(q[0].equals("1") && isIpv4(q[1]) && q[2].matches("\\d{1,5}") && Integer.parseInt(q[2]) < 65536);
                    setRemote(q[1], Integer.parseInt(q[2]), Integer.parseInt(q[3]) << 2);
                }
                break;
            case 'P': // remote host CSV: [6] host, [7] port, [8] timeout
                check(rest.equals("\u0010"));
                String host = remoteHost == null ? "0.0.0.0,0" : remoteHost + "," + remotePort;
                return ack(String.join(",", "P", ssid, dhcp ? "1" : "0", staticIp[0], staticIp[1], staticIp[2], host,
                        "" + getRemoteTimeout()).getBytes(UTF8));
            default:
                throw new Nak(ERR_PARAM);
        }
        return ack(text.getBytes(UTF8));
    }

    /** The texts between the first {@code count} pairs of double quotes. */
    private static String[] quoted(String text, int count) throws Nak {
        String[] parts = text.split("\"", -1);
        check(parts.length == 2 * count + 1);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) out[i] = parts[2 * i + 1];
        return out;
    }

    private static boolean isIpv4(String... s) {
        for (String x : s) if (!x.matches("(\\d{1,3}\\.){3}\\d{1,3}")) return false;
        return true;
    }

    // --- ASCII frames (BLE module)

    /** 02 cmd text 0D: 'F' firmware, 'Q' key [value] (key '2' is the BLE name). */
    private byte[] ascii(String request) {
        if (request.isEmpty()) return asciiReply('N', "03");
        String text = request.substring(1);
        switch (request.charAt(0)) {
            case 'F':
                return text.isEmpty() ? asciiReply('A', bleFirmware) : asciiReply('N', "04");
            case 'Q':
                if (text.isEmpty()) return asciiReply('N', "04");
                if (text.charAt(0) != '2') return asciiReply('N', "05");
                String value = text.substring(1);
                if (value.length() > 20) return asciiReply('N', "04");
                if (!value.isEmpty()) bleName = value;
                return asciiReply('A', bleName);
            default:
                return asciiReply('N', "03");
        }
    }

    private static byte[] asciiReply(char kind, String text) { return ("\u0002" + kind + text + "\r").getBytes(ISO); }

    // --- events

    /** Only the SELECT inventory option (01) applies the select conditions. */
    private boolean selected(Tag t) {
        if (inventoryOption != 0x01) return true;
        for (Select s : selects) if (!s.matches(t)) return false;
        return true;
    }

    /** Presented events ('I'/'R') need bit 7 of the event byte; remove events need bit 5 clear. */
    private boolean removeEventsOn() { return reading && (eventConfig & 0x80) != 0 && (eventConfig & 0x20) == 0; }
    /**
     * 'I'/'R' payload: type, 5 reserved zero bytes, xpc length (PC + EPC bytes), PC, EPC, TID length,
     * TID, then user length and user data when the event asks for the user bank. 'R' carries no TID:
     * its payload is exactly xpc length + 8.
     */
    private byte[] tagEvent(char type, Tag t) {
        byte[] pcEpc = t.getPcEpc(), tid = type == 'I' && (eventConfig & 0x01) == 0 ? t.getMemory(Tag.TID) : new byte[0];
        byte[] user = type == 'I' && (eventConfig & 0x02) == 0 ? t.getMemory(Tag.USER) : null;
        return frame(address, EVENT, concat(new byte[]{(byte) type, 0, 0, 0, 0, 0, (byte) pcEpc.length}, pcEpc,
                new byte[]{(byte) tid.length}, tid, user == null ? new byte[0] : new byte[]{(byte) user.length}, user == null ? new byte[0] : user));
    }

    /** 'b' payload: records [input decode type, output data type, length, data]: EPC (00 02), TID (00 04). */
    private byte[] decodedEvent(Tag t) {
        byte[] epc = t.getEpc(), tid = t.getMemory(Tag.TID);
        return frame(address, EVENT, concat(new byte[]{'b', 0x00, 0x02, (byte) epc.length}, epc,
                new byte[]{0x00, 0x04, (byte) tid.length}, tid));
    }

    private void tickLoop() {
        try {
            do Thread.sleep(intervalMillis); while (ticker == Thread.currentThread() && tick());
        } catch (InterruptedException ignored) {
        }
    }

    private boolean tick() {
        List<byte[]> events = new ArrayList<>();
        synchronized (this) {
            if (!reading) return false;
            for (Tag t : field) {
                if (selected(t)) events.add((eventConfig & 0x80) != 0 ? tagEvent('I', t) : decodedEvent(t));
            }
        }
        for (byte[] e : events) emit(e);
        return true;
    }

    private void emit(byte[] event) {
        Consumer<byte[]> s = sink;
        if (event != null && s != null) s.accept(event);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
