package devicesim;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.ParamNames;
import com.norrilin.ReaderException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the reader module, which cannot be had here: a simulated UHF RFID module that the
 * SDK talks to through com.communication.inf.Communication. It answers the module's frames (CRC,
 * status) from its own state: the tags the caller puts in its field (memory banks, passwords, locks,
 * LEDs, temperatures), its session settings, power-on registers, persistent settings, GPIO, board
 * IP and flash image; while quick reading runs it streams tag frames and heartbeats.
 */
public class SimulatedModule implements Communication {

    /** A tag in the field, on a module port. */
    public static class Tag {
        public int port;
        public int rssi = -60;
        public boolean iso6b;
        public boolean led;
        /** A sensor tag's temperature in tenths of a degree, or null. */
        public Integer temperature;
        public byte[] reserved = new byte[8];
        public byte[] epcBank;
        public byte[] tid = {(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0x00, 0x00, 0x01};
        public byte[] user = new byte[64];
        boolean[] locked = new boolean[5];
        Set<Integer> lockedBytes = new HashSet<Integer>();
        int[] areaPwd = new int[4];
        boolean[] areaLock = new boolean[4];
        /** Blocks locked for good, as bank << 16 | block; a block is a word. */
        Set<Integer> permaLocked = new HashSet<Integer>();
        public boolean killed;

        public Tag(byte[] epc, int port) {
            this.port = port;
            SetEpc(epc);
        }

        void SetEpc(byte[] epc) {
            epcBank = new byte[4 + epc.length];
            epcBank[2] = (byte) ((epc.length / 2) << 3);
            System.arraycopy(epc, 0, epcBank, 4, epc.length);
        }

        public byte[] Epc() {
            return Arrays.copyOfRange(epcBank, 4, 4 + ((epcBank[2] & 0xff) >> 3) * 2);
        }

        public void Passwords(int kill, int access) {
            System.arraycopy(Int(kill), 0, reserved, 0, 4);
            System.arraycopy(Int(access), 0, reserved, 4, 4);
        }

        int Access() {
            return U32(reserved, 4);
        }

        byte[] Bank(int bank) {
            return iso6b && bank != 1 ? user : new byte[][]{reserved, epcBank, tid, user}[bank];
        }

        /** PC, EPC and CRC, as an inventory reports them. */
        byte[] PcEpcCrc() {
            byte[] epc = Epc();
            byte[] b = new byte[epc.length + 4];
            b[0] = epcBank[2];
            b[1] = epcBank[3];
            System.arraycopy(epc, 0, b, 2, epc.length);
            int crc = Crc(b, 0, epc.length + 2) ^ 0xffff;
            b[b.length - 2] = (byte) (crc >> 8);
            b[b.length - 1] = (byte) crc;
            return b;
        }
    }

    /** A module status other than success. */
    static class Status extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    static final byte[] HEADER = {0x4D, 0x6F, 0x64, 0x75, 0x6C, 0x65, 0x74, 0x65, 0x63, 0x68};
    static final int NO_TAG = 0x0400, OVERRUN = 0x0423, LOCKED = 0x0424, BAD_PASSWORD = 0x0420, BAD_KILL = 0x040C,
            INVALID_COMMAND = 0x0101, FLASH_ERROR = 0x0302;

    public final List<Tag> field = new CopyOnWriteArrayList<Tag>();
    public boolean[] connected = {false, true, true, true, true};
    public boolean[] inputs = new boolean[5];
    public int model = 1100;
    /** Answer every command but VERSION and the start of the application with this status while non-zero. */
    public int failWith;
    /** The module's cable is pulled: nothing written reaches it. */
    public boolean unplugged;

    private final String address;
    private final Map<String, Object> params = new HashMap<String, Object>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private long readyAt;

    // session state, back to defaults on a module reset
    int baud, powerMode, hopTime, region;
    /** The module ports set: the first is the port of commands, quick reading reads all. */
    List<Integer> ports;
    int[] readPower, writePower, hop;
    boolean[] outputs;
    Map<Integer, byte[]> readerConf, protocolConf;
    List<Object[]> buffer;
    boolean boot;
    // quick reading
    boolean quick;
    int quickFlags, rounds;
    byte[] quickSelect, quickEmbedded;
    long quickStart;
    // kept over resets: power-on registers, persistent settings, board, flash
    final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
    final Map<String, byte[]> persistent = new HashMap<String, byte[]>();
    byte[] ip = {127, 0, 0, 2}, subnet = {(byte) 255, 0, 0, 0}, gateway = {127, 0, 0, 1};
    boolean[] boardIo = new boolean[5];
    byte[] image = new byte[0];
    int imageBase = -1;

    public SimulatedModule(String address) {
        this.address = address;
        params.put(ParamNames.Communication_mode, 0);
        Defaults();
    }

    void Defaults() {
        baud = 115200;
        ports = Arrays.asList(1);
        readPower = new int[]{0, 3000, 3000, 3000, 3000};
        writePower = readPower.clone();
        hop = new int[]{915250, 916750, 918250};
        hopTime = 200;
        region = 0x01;
        powerMode = 0;
        outputs = new boolean[5];
        readerConf = new HashMap<Integer, byte[]>();
        protocolConf = new HashMap<Integer, byte[]>();
        protocolConf.put(0x00, new byte[]{0});
        protocolConf.put(0x01, new byte[]{1, 0});
        protocolConf.put(0x02, new byte[]{2});
        protocolConf.put(0x10, new byte[]{0x01, (byte) 0x40});
        protocolConf.put(0x12, new byte[]{0});
        protocolConf.put(0x14, new byte[]{0});
        buffer = new ArrayList<Object[]>();
        boot = false;
        quick = false;
    }

    public Tag Add(byte[] epc, int port) {
        Tag t = new Tag(epc, port);
        field.add(t);
        return t;
    }

    public synchronized boolean Output(int id) {
        return outputs[id];
    }

    public synchronized int Baud() {
        return baud;
    }

    public synchronized byte[] Image() {
        return image.clone();
    }

    public synchronized boolean InBootloader() {
        return boot;
    }

    static int Crc(byte[] b, int off, int len) {
        int crc = 0xffff;
        for (int i = off; i < off + len; i++) {
            for (int k = 7; k >= 0; k--) {
                boolean top = (crc & 0x8000) != 0;
                crc = ((crc << 1) | ((b[i] >> k) & 1)) & 0xffff;
                if (top) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }

    static byte[] Int(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static int U16(byte[] b, int p) {
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }

    static int U32(byte[] b, int p) {
        return (U16(b, p) << 16) | U16(b, p + 2);
    }

    @Override
    public String Comm_GetAddr() {
        return address;
    }

    @Override
    public synchronized void Comm_SetParam(String name, Object value) {
        params.put(name, value);
    }

    @Override
    public synchronized Object Comm_GetParam(String name) {
        return params.get(name);
    }

    @Override
    public synchronized void Comm_Clear() {
        pending = new byte[0];
    }

    @Override
    public synchronized void Comm_Read(byte[] buf, int off, int len) throws CommunicationException {
        Object wait = params.get(ParamNames.Reader_TransportTimeout);
        long end = System.currentTimeMillis() + (wait == null ? 1000 : (Integer) wait);
        while (pending.length < len || System.currentTimeMillis() < readyAt) {
            long now = System.currentTimeMillis();
            if (now >= end) {
                throw new CommunicationException(ReaderException.ERROR.PORT_OP_EORROR, "read timed out");
            }
            if (quick && pending.length < len) {
                QuickRound();
            }
            try {
                wait(Math.max(1, Math.min(end, Math.max(readyAt, now + (quick ? 50 : 10))) - now));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CommunicationException(ReaderException.ERROR.PORT_OP_EORROR, "interrupted");
            }
        }
        System.arraycopy(pending, 0, buf, off, len);
        pending = Arrays.copyOfRange(pending, len, pending.length);
    }

    @Override
    public synchronized void Comm_Write(byte[] buf, int off, int len) throws CommunicationException {
        if (unplugged) {
            throw new CommunicationException(ReaderException.ERROR.PORT_OP_EORROR, "not connected");
        }
        byte[] f = Arrays.copyOfRange(buf, off, off + len);
        int n = f[1] & 0xff;
        if ((f[0] & 0xff) != 0xFF || f.length != n + 5 || Crc(f, 1, n + 2) != U16(f, n + 3)) {
            return; // a module drops what is not a well-formed command
        }
        int op = f[2] & 0xff;
        byte[] data = Arrays.copyOfRange(f, 3, 3 + n);
        int status = 0;
        byte[] answer = new byte[0];
        try {
            if (failWith != 0 && op != 0x03 && op != 0x04) {
                throw new Status(failWith);
            }
            if (boot && op != 0x03 && op != 0x01 && op != 0x04 && op != 0x08 && op != 0x09 && op != 0x0C) {
                throw new Status(INVALID_COMMAND);
            }
            answer = Command(op, data);
            if (answer == null) {
                return;
            }
        } catch (Status s) {
            status = s.code;
            if ((status & 0x7F00) == 0x7F00) { // an assert: the line and file where it failed
                answer = ("\0\0\0\u0001" + "command " + op).getBytes();
            }
        } catch (RuntimeException e) {
            status = 0x0105; // a malformed parameter
        }
        Answer(op, status, answer);
    }

    void Answer(int op, int status, byte[] data) {
        byte[] a = new byte[data.length + 7];
        a[0] = (byte) 0xFF;
        a[1] = (byte) data.length;
        a[2] = (byte) op;
        a[3] = (byte) (status >> 8);
        a[4] = (byte) status;
        System.arraycopy(data, 0, a, 5, data.length);
        int crc = Crc(a, 1, data.length + 4);
        a[a.length - 2] = (byte) (crc >> 8);
        a[a.length - 1] = (byte) crc;
        byte[] p = Arrays.copyOf(pending, pending.length + a.length);
        System.arraycopy(a, 0, p, pending.length, a.length);
        pending = p;
        notifyAll();
    }

    /** The answer's data, or null for none. */
    byte[] Command(int op, byte[] d) throws Status {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        switch (op) {
            case 0x03:
                o.write(new byte[]{1, 0, 0, 0, 1, 0, 0, 0, (byte) (model >> 8), (byte) model, 1, 2, 3, 4, 0, 3}, 0, 16);
                break;
            case 0x06:
                baud = U32(d, 0);
                break;
            case 0x09:
                boot = true;
                imageBase = -1;
                image = new byte[0];
                break;
            case 0x01:
                WriteFlash(d);
                break;
            case 0x08:
                CheckFlash(d);
                break;
            case 0x04:
            case 0x0C:
                boot = false;
                break;
            case 0x22:
                o.write(Inventory(d));
                break;
            case 0x29:
                TagBuffer(d, o);
                break;
            case 0x2A:
                buffer.clear();
                break;
            case 0x2D:
                return TagSpecific(d);
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x28:
                return TagOp(op, d, null);
            case 0x61:
                Pins(connected, o);
                break;
            case 0x91: // (tx, rx) pairs
                ports = new ArrayList<Integer>();
                for (int i = 0; i < d.length; i += 2) {
                    ports.add((int) d[i]);
                }
                break;
            case 0x62:
            case 0x64:
                Powers(op == 0x62 ? readPower : writePower, d, o);
                break;
            case 0x92:
            case 0x94:
                SetPowers(op == 0x92 ? readPower : writePower, d);
                break;
            case 0x65:
                if (d.length > 0) {
                    o.write(1);
                    o.write(Int(hopTime), 0, 4);
                } else {
                    for (int f : hop) {
                        o.write(Int(f), 0, 4);
                    }
                }
                break;
            case 0x95:
                if (d.length == 5) {
                    hopTime = U32(d, 1);
                } else {
                    hop = new int[d.length / 4];
                    for (int i = 0; i < hop.length; i++) {
                        hop[i] = U32(d, 4 * i);
                    }
                }
                break;
            case 0x66:
                Pins(inputs, o);
                break;
            case 0x96:
                SetPins(outputs, d);
                break;
            case 0x67:
                o.write(region);
                break;
            case 0x97:
                region = d[0] & 0xff;
                break;
            case 0x68:
                o.write(powerMode);
                break;
            case 0x98:
                powerMode = d[0];
                break;
            case 0x6A:
                o.write(new byte[]{1, d[1], Value(readerConf.get((int) d[1]), new byte[]{0})[0]}, 0, 3);
                break;
            case 0x9A:
                readerConf.put((int) d[1], new byte[]{d[2]});
                break;
            case 0x6B: {
                byte[] v = Value(protocolConf.get((int) d[1]), new byte[]{0});
                o.write(d, 0, 2);
                o.write(v, 0, v.length);
                break;
            }
            case 0x9B:
                protocolConf.put((int) d[1], Arrays.copyOfRange(d, 2, d.length));
                break;
            case 0x72:
                o.write(31);
                break;
            case 0xC1:
                o.write(ip, 0, 4);
                o.write(subnet, 0, 4);
                o.write(gateway, 0, 4);
                break;
            case 0xC2:
                ip = Arrays.copyOfRange(d, 0, 4);
                subnet = Arrays.copyOfRange(d, 4, 8);
                gateway = Arrays.copyOfRange(d, 8, 12);
                break;
            case 0xC3:
                Pins(boardIo, o);
                break;
            case 0xC4:
                SetPins(boardIo, d);
                break;
            case 0xC5:
                Defaults();
                break;
            case 0xAA:
                return SubCommand(d);
            default:
                throw new Status(INVALID_COMMAND);
        }
        return o.toByteArray();
    }

    /** Lines 1 to 4 as [(id, level)...]. */
    static void Pins(boolean[] levels, ByteArrayOutputStream o) {
        for (int p = 1; p <= 4; p++) {
            o.write(p);
            o.write(levels[p] ? 1 : 0);
        }
    }

    static void SetPins(boolean[] levels, byte[] d) {
        for (int i = 0; i + 1 < d.length; i += 2) {
            levels[d[i]] = d[i + 1] != 0;
        }
    }

    static byte[] Value(byte[] v, byte[] def) {
        return v == null ? def : v;
    }

    void Powers(int[] powers, byte[] d, ByteArrayOutputStream o) {
        if (d.length == 0) {
            o.write(Arrays.copyOfRange(Int(powers[1]), 2, 4), 0, 2);
            o.write(new byte[]{0x0C, (byte) 0xE4, 0x01, (byte) 0xF4}, 0, 4); // max 3300, min 500
            return;
        }
        o.write(1);
        for (int p = 1; p <= 4; p++) {
            o.write(p);
            o.write(powers[p] >> 8);
            o.write(powers[p]);
        }
    }

    static void SetPowers(int[] powers, byte[] d) throws Status {
        if (d.length == 2) {
            Arrays.fill(powers, 1, 5, U16(d, 0));
            return;
        }
        for (int i = 1; i + 2 < d.length; i += 3) {
            if (d[i] < 1 || d[i] > 4 || U16(d, i + 1) > 3300 || U16(d, i + 1) < 500) {
                throw new Status(0x0105);
            }
            powers[d[i]] = U16(d, i + 1);
        }
    }

    /** Select at p: option (bank in its low bits, 0x8 inverted, 0 none), bit pointer(4), bit length(1), mask. */
    static boolean Matches(Tag t, byte[] d, int p) {
        int option = d[p] & 0xff;
        if ((option & 0x7) == 0) {
            return true;
        }
        int bank = new int[]{0, 0, 2, 3, 1}[option & 0x7];
        int ptr = U32(d, p + 1), len = d[p + 5] & 0xff;
        byte[] mem = t.Bank(bank);
        boolean match = true;
        for (int i = 0; i < len && match; i++) {
            int bit = ptr + i;
            match = bit / 8 < mem.length
                    && ((mem[bit / 8] >> (7 - bit % 8)) & 1) == ((d[p + 6 + i / 8] >> (7 - i % 8)) & 1);
        }
        return match != ((option & 0x8) != 0);
    }

    static int SelectLength(byte[] d, int p) {
        return (d[p] & 0x7) == 0 ? 1 : 6 + ((d[p + 5] & 0xff) + 7) / 8;
    }

    List<Tag> Found(int proto, int port, byte[] d, int select) {
        List<Tag> found = new ArrayList<Tag>();
        for (Tag t : field) {
            if (!t.killed && t.iso6b == (proto == 3) && (port == 0 || t.port == port) && Matches(t, d, select)) {
                found.add(t);
            }
        }
        return found;
    }

    static byte[] Words(byte[] mem, int word, int count) throws Status {
        if (2 * (word + count) > mem.length) {
            throw new Status(OVERRUN);
        }
        return Arrays.copyOfRange(mem, 2 * word, 2 * (word + count));
    }

    /** READ_TAGS: [timeout(2), protocol(1), select, embedded operation]. */
    int Inventory(byte[] d) {
        int timeout = U16(d, 0);
        byte[] op = Arrays.copyOfRange(d, 3 + SelectLength(d, 3), d.length);
        for (Tag t : Found(d[2], ports.get(0), d, 3)) {
            buffer.add(new Object[]{t, Math.min(255, Math.max(1, timeout / 50)), ports.get(0), hop[rounds++ % hop.length],
                    (int) (timeout / 2), Embedded(t, op)});
        }
        return buffer.size();
    }

    /** An embedded operation [opcode, that tag operation's payload] on a tag: its data, none if it fails. */
    byte[] Embedded(Tag t, byte[] op) {
        try {
            return op.length == 0 ? new byte[0] : TagOp(op[0] & 0xff, Arrays.copyOfRange(op, 1, op.length), t);
        } catch (Status s) {
            return new byte[0]; // the tag did not carry out the operation
        }
    }

    /** Metadata of a tag read as flags ask: read count, RSSI, antenna, frequency, time, RFU, protocol, data. */
    static void Metadata(ByteArrayOutputStream o, int flags, Tag t, int count, int ant, int freq, int time, byte[] emd) {
        if ((flags & 0x01) != 0) o.write(count);
        if ((flags & 0x02) != 0) o.write(t.rssi);
        if ((flags & 0x04) != 0) o.write(ant);
        if ((flags & 0x08) != 0) o.write(Int(freq), 1, 3);
        if ((flags & 0x10) != 0) o.write(Int(time), 0, 4);
        if ((flags & 0x20) != 0) o.write(new byte[2], 0, 2);
        if ((flags & 0x40) != 0) o.write(t.iso6b ? 3 : 5);
        if ((flags & 0x80) != 0) {
            o.write(emd.length * 8 >> 8);
            o.write(emd.length * 8);
            o.write(emd, 0, emd.length);
        }
    }

    /** GET_TAG_BUFFER [flags(2), option]: as many tags as fit, each removed from the buffer. */
    void TagBuffer(byte[] d, ByteArrayOutputStream o) {
        int flags = U16(d, 0);
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        int n = 0;
        while (!buffer.isEmpty() && tags.size() < 160) {
            Object[] e = buffer.remove(0);
            Tag t = (Tag) e[0];
            Metadata(tags, flags, t, (Integer) e[1], (Integer) e[2], (Integer) e[3], (Integer) e[4], (byte[]) e[5]);
            byte[] pec = t.PcEpcCrc();
            tags.write(pec.length * 8 >> 8);
            tags.write(pec.length * 8);
            tags.write(pec, 0, pec.length);
            n++;
        }
        o.write(d, 0, 2);
        o.write(0);
        o.write(n);
        o.write(tags.toByteArray(), 0, tags.size());
    }

    byte[] TagSpecific(byte[] d) throws Status {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (d[0] == 0x02) { // temperature of the sensor tags
            for (Tag t : Found(5, 0, new byte[]{0}, 0)) {
                if (t.temperature != null) {
                    buffer.add(new Object[]{t, 1, t.port, hop[0], 0,
                            new byte[]{(byte) (t.temperature >> 8), (byte) (int) t.temperature}});
                }
            }
            o.write(buffer.size());
            return o.toByteArray();
        }
        // 0x01: light the LED tags: [timeout(2), option, metadata flags(2) if option 0x10, select fields]
        int timeout = U16(d, 1), option = d[3] & 0xff, p = 4, flags = 0;
        if ((option & 0x10) != 0) {
            flags = U16(d, p);
            p += 2;
        }
        byte[] select = new byte[d.length - p + 1];
        select[0] = (byte) (option & 0xF);
        System.arraycopy(d, p, select, 1, d.length - p);
        List<Tag> lit = new ArrayList<Tag>();
        for (Tag t : Found(5, 0, select, 0)) {
            if (t.led) {
                lit.add(t);
            }
        }
        o.write(flags >> 8);
        o.write(flags);
        o.write(lit.size());
        for (Tag t : lit) {
            Metadata(o, flags & 0x1F, t, 1, t.port, hop[0], 0, null);
            o.write(t.Epc().length);
            o.write(t.Epc(), 0, t.Epc().length);
        }
        readyAt = System.currentTimeMillis() + ((option & 0x80) != 0 ? ((timeout >> 8) + (timeout & 0xff)) * 100 : timeout);
        return o.toByteArray();
    }

    /** Tag operations: [timeout(2), protocol(1), access password(4), ...] on the first tag found, or on only. */
    byte[] TagOp(int op, byte[] d, Tag only) throws Status {
        int pwd = U32(d, 3), p = 7;
        int bank = 0, addr = 0;
        switch (op) {
            case 0x28: // bank, address(4), count, select
                bank = d[p];
                addr = U32(d, p + 1);
                Tag t = Target(d, p + 6, only);
                if (bank == 0 && t.locked[addr < 2 ? 0 : 1] && !Secured(t, pwd)) {
                    throw new Status(LOCKED);
                }
                return Words(t.Bank(bank), addr, d[p + 5]);
            case 0x24: { // mode, bank, address(4), select, words
                bank = d[p + 1];
                addr = U32(d, p + 2);
                int s = p + 6;
                t = Target(d, s, only);
                byte[] words = Arrays.copyOfRange(d, s + SelectLength(d, s), d.length);
                Write(t, bank, addr, words, pwd);
                return new byte[0];
            }
            case 0x23: // select, EPC
                t = Target(d, p, only);
                if (t.locked[2] && !Secured(t, pwd)) {
                    throw new Status(LOCKED);
                }
                t.SetEpc(Arrays.copyOfRange(d, p + SelectLength(d, p), d.length));
                return new byte[0];
            case 0x25: // Gen2: mask(2), action(2), select; 6B: address, select
                if (d[2] == 3) {
                    Target(d, p + 1, only).lockedBytes.add(d[p] & 0xff);
                    return new byte[0];
                }
                t = Target(d, p + 4, only);
                if (!Secured(t, pwd)) {
                    throw new Status(BAD_PASSWORD);
                }
                int mask = U16(d, p), action = U16(d, p + 2);
                for (int f = 0; f < 5; f++) {
                    if ((mask & (1 << (9 - 2 * f))) != 0) {
                        t.locked[f] = (action & (1 << (9 - 2 * f))) != 0;
                    }
                }
                return new byte[0];
            case 0x2E: { // read lock, bank, block pointer(4), block range, mask words, select
                int range = d[p + 6];
                t = Target(d, p + 7 + 2 * range, only);
                if (d[p] == 1 && !Secured(t, pwd)) {
                    throw new Status(BAD_PASSWORD);
                }
                byte[] bits = new byte[2 * range];
                for (int i = 0; i < 16 * range; i++) {
                    int block = (d[p + 1] << 16) + 16 * U32(d, p + 2) + i;
                    if (d[p] == 1 && ((d[p + 7 + i / 8] >> (7 - i % 8)) & 1) != 0) {
                        t.permaLocked.add(block);
                    }
                    if (t.permaLocked.contains(block)) {
                        bits[i / 8] |= 0x80 >> (i % 8);
                    }
                }
                return d[p] == 1 ? new byte[0] : bits;
            }
            default: // 0x26: kill password(4), select
                t = Target(d, p + 4, only);
                if (U32(d, p) == 0 || U32(d, p) != U32(t.reserved, 0)) {
                    throw new Status(BAD_KILL);
                }
                t.killed = true;
                return new byte[0];
        }
    }

    Tag Target(byte[] d, int select, Tag only) throws Status {
        if (only != null) {
            return only;
        }
        List<Tag> found = Found(d[2], ports.get(0), d, select);
        if (found.isEmpty()) {
            throw new Status(NO_TAG);
        }
        return found.get(0);
    }

    static boolean Secured(Tag t, int pwd) throws Status {
        if (pwd != 0 && pwd != t.Access()) {
            throw new Status(BAD_PASSWORD);
        }
        return t.Access() == 0 || pwd == t.Access();
    }

    void Write(Tag t, int bank, int addr, byte[] words, int pwd) throws Status {
        byte[] mem = t.Bank(bank);
        Words(mem, addr, words.length / 2);
        int field = t.iso6b ? -1 : (bank == 0 ? (addr < 2 ? 0 : 1) : bank + 1);
        if (field >= 0 && t.locked[field] && !Secured(t, pwd)) {
            throw new Status(LOCKED);
        }
        for (int i = 0; i < words.length; i++) {
            int b = 2 * addr + i;
            if (t.iso6b ? t.lockedBytes.contains(b)
                    : bank == 3 && t.areaLock[Math.min(3, b / 16)] || t.permaLocked.contains((bank << 16) + b / 2)) {
                throw new Status(LOCKED);
            }
        }
        System.arraycopy(words, 0, mem, 2 * addr, words.length);
    }

    /** Vendor sub-commands: [header(10), sub-code(2), payload, sum, 0xBB]; answers [header, sub-code, value]. */
    byte[] SubCommand(byte[] d) throws Status {
        int sum = 0;
        for (int i = 10; i < d.length - 2; i++) {
            sum += d[i];
        }
        if (!Arrays.equals(Arrays.copyOf(d, 10), HEADER) || (d[d.length - 1] & 0xff) != 0xBB
                || (byte) sum != d[d.length - 2]) {
            throw new Status(0x0100);
        }
        int sub = U16(d, 10);
        byte[] p = Arrays.copyOfRange(d, 12, d.length - 2);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(d, 0, 12);
        switch (sub) {
            case 0xAA02:
                for (int i = 0; i + 5 < p.length; i += 6) {
                    registers.put(U16(p, i), U32(p, i + 2));
                }
                break;
            case 0xAA03:
                for (int i = 0; i + 1 < p.length; i += 2) {
                    o.write(p, i, 2);
                    Integer v = registers.get(U16(p, i));
                    o.write(Int(v == null ? 0 : v), 0, 4);
                }
                break;
            case 0x0004:
            case 0x0006: {
                String key = Integer.toString(sub);
                if (p[0] == 1) {
                    persistent.put(key, Arrays.copyOfRange(p, 1, 5));
                }
                o.write(sub);
                o.write(p[0]);
                o.write(Value(persistent.get(key), Int(sub == 4 ? 0 : 115200)), 0, 4);
                break;
            }
            case 0xAA40:
                o.write(p[0]);
                o.write(p[1]);
                Persistent(p, o);
                break;
            case 0xAA48:
                quick = true;
                quickFlags = U16(p, 0);
                int s = 9;
                quickSelect = Arrays.copyOfRange(p, s, s + SelectLength(p, s));
                quickEmbedded = Arrays.copyOfRange(p, (p[4] & 0x04) != 0 ? s + quickSelect.length : p.length, p.length);
                quickStart = System.currentTimeMillis();
                rounds = 0;
                break;
            case 0xAA49:
                quick = false;
                break;
            default:
                return Custom(sub, p, o);
        }
        return o.toByteArray();
    }

    /** Persistent settings, [code, 1 set | 0 get, ...], answered [code, flag, stored value or 0x5A]. */
    void Persistent(byte[] p, ByteArrayOutputStream o) {
        int code = p[0] & 0xff;
        String key = Integer.toHexString(code);
        if (code == 0x95 && (p.length > 2 && p[1] == 0 || p.length > 5 && p[2] == 5)) {
            key += "t";
        } else if (code == 0x91 && p.length > 4 && p[4] != 4) { // antenna ports, beside their powers
            key += ":" + p[4];
        } else if ((code == 0x9A || code == 0x9B) && p.length > 3) {
            key += ":" + p[3];
        }
        if (code == 0xAA) {
            persistent.clear();
        } else if (code == 0xAB) { // ready to update: the stored settings stay
        } else if (p[1] == 1 && p[2] == 0x5A) {
            for (String k : new ArrayList<String>(persistent.keySet())) {
                if (k.startsWith(Integer.toHexString(code))) {
                    persistent.remove(k);
                }
            }
        } else if (p[1] == 1) {
            byte[] v;
            if (code == 0x91 || code == 0x95) {
                v = Arrays.copyOfRange(p, 4, 4 + (p[2] & 0xff));
            } else {
                v = Arrays.copyOfRange(p, 2, p.length);
            }
            if (code == 0x91) { // the module keeps its ports in order
                byte[][] entries = new byte[(v.length - 1) / 7][];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = Arrays.copyOfRange(v, 1 + 7 * i, 8 + 7 * i);
                }
                Arrays.sort(entries, (a, b) -> a[0] - b[0]);
                for (int i = 0; i < entries.length; i++) {
                    System.arraycopy(entries[i], 0, v, 1 + 7 * i, 7);
                }
            }
            persistent.put(key, v);
        } else {
            byte[] v = Value(persistent.get(key), new byte[]{0x5A});
            o.write(v, 0, v.length);
        }
    }

    /** Area password and lock of a tag's user memory: [timeout(2), protocol, password(4), area, ...]. */
    byte[] Custom(int sub, byte[] p, ByteArrayOutputStream o) throws Status {
        int area = p[7], pwd = U32(p, 8);
        int select = sub == 0xAAE8 ? 16 : 13;
        Tag t = Target(p, select, null);
        if (sub == 0xAAE8 || sub == 0xAAE9) {
            if (pwd != t.areaPwd[area]) {
                throw new Status(BAD_PASSWORD);
            }
        } else if (t.areaPwd[area] != 0) {
            throw new Status(BAD_PASSWORD);
        }
        if (sub == 0xAAE8) {
            t.areaPwd[area] = U32(p, 12);
        } else if (sub == 0xAAE9 || sub == 0xAAEA) {
            t.areaLock[area] = p[12] != 0;
        } else {
            throw new Status(INVALID_COMMAND);
        }
        o.write(area);
        o.write(t.areaLock[area] ? 1 : 0);
        return o.toByteArray();
    }

    /** One round of quick reading: a frame per tag on the set ports, a heartbeat every fifth round. */
    void QuickRound() {
        rounds++;
        if (rounds % 5 == 0) {
            Answer(0xAA, 0, new byte[]{'X', 'T', 'S', 'J', 0, (byte) rounds});
        }
        for (Tag t : Found(5, 0, quickSelect, 0)) {
            if (!ports.contains(t.port)) {
                continue;
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(quickFlags >> 8);
            o.write(quickFlags);
            byte[] emd = Embedded(t, quickEmbedded);
            Metadata(o, quickFlags, t, 1, t.port, hop[rounds % hop.length],
                    (int) (System.currentTimeMillis() - quickStart), emd);
            byte[] pec = t.PcEpcCrc();
            o.write(pec.length);
            o.write(pec, 0, pec.length);
            Answer(0xAA, 0, o.toByteArray());
        }
    }

    void WriteFlash(byte[] d) throws Status {
        int addr = U32(d, 1), words = d[5] & 0xff;
        if (imageBase < 0) {
            imageBase = addr;
        }
        int off = addr - imageBase;
        if (image.length < off + 4 * words) {
            image = Arrays.copyOf(image, off + 4 * words);
        }
        System.arraycopy(d, 6, image, off, 4 * words);
    }

    /** The check: per byte lane of each 4-byte word, the low byte of the sum of the image's bytes. */
    void CheckFlash(byte[] d) throws Status {
        int off = U32(d, 0) - imageBase, words = U32(d, 4);
        int[] sums = new int[4];
        if (off < 0 || off + 4 * words > image.length) {
            throw new Status(FLASH_ERROR);
        }
        for (int i = 0; i < 4 * words; i++) {
            sums[i % 4] += image[off + i];
        }
        for (int k = 0; k < 4; k++) {
            if ((byte) sums[k] != d[8 + k]) {
                throw new Status(FLASH_ERROR);
            }
        }
    }
}
