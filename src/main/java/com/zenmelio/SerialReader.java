/*
 * Implements the reader operations over a serial module: each call builds a big-endian payload
 * with the u16/u32 helpers and Select, and Send boxes it, frames it with the opcode through slb
 * and exchanges it under the instance lock. Tag operations start with TagOpHead, which switches to
 * the tag-op antenna first; inventories clear the module's tag buffer, issue a read, then page the
 * buffer out through TagBuffer. Some settings (baud rate, antenna map, plan, password, timeouts)
 * live only in fields and are read by later commands, while paramGet and paramSet send others
 * straight to the module or to slb's persistent settings. Tag events and asynchronous reading each
 * run on a background thread stored in the single worker field, which is stopped by clearing its
 * volatile flag and then joining.
 */
package com.zenmelio;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.AntPower;
import com.norrilin.Custom;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.GPioPin;
import com.norrilin.HardWareDetector;
import com.norrilin.ParamNames;
import com.norrilin.R2000_calibration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The module layer on a serial module: every command is framed by its SLBthReader
 * (Build_CustomCmds) and sent and answered through OptoBth_Comm.
 */
public class SerialReader extends Reader {

    /** The module's command opcodes. */
    enum Opcode {
        /**
         * Send passes each value to Build_CustomCmds as the command code; every GET_ opcode in the
         * 0x6x range differs from its SET_ partner by 0x30, as in 0x61 and 0x91.
         */
        VERSION(0x03), BAUD_RATE(0x06), READ_TAGS(0x22), WRITE_EPC(0x23), WRITE_TAG(0x24), LOCK_TAG(0x25),
        KILL_TAG(0x26), READ_TAG(0x28), GET_TAG_BUFFER(0x29), CLEAR_TAG_BUFFER(0x2A), TAG_SPECIFIC(0x2D),
        BLOCK_PERMALOCK(0x2E),
        GET_ANTENNA(0x61), GET_READ_POWER(0x62), GET_WRITE_POWER(0x64), GET_HOP(0x65), GET_GPIO(0x66),
        GET_REGION(0x67), GET_POWER_MODE(0x68), GET_READER_CONF(0x6A), GET_PROTOCOL_CONF(0x6B), GET_TEMPERATURE(0x72),
        SET_ANTENNA(0x91), SET_READ_POWER(0x92), SET_WRITE_POWER(0x94), SET_HOP(0x95), SET_GPIO(0x96),
        SET_REGION(0x97), SET_POWER_MODE(0x98), SET_READER_CONF(0x9A), SET_PROTOCOL_CONF(0x9B),
        GET_IP(0xC1), SET_IP(0xC2), GET_IO(0xC3), SET_IO(0xC4), RESET_MODULE(0xC5);

        /**
         * Every value fits in one byte, the largest being 0xC5.
         */
        final int value;

        Opcode(int value) {
            this.value = value;
        }
    }

    /** Reader configuration key of tag focus (check antenna is SLBthReader.Param_ReaderConf's). */
    static final int CONF_TAG_FOCUS = 0x0C;
    /** Protocol configuration keys of Gen2, after the protocol byte GEN2_CODE. */
    static final int GEN2_CODE = 5, ISO6B_CODE = 3;
    /**
     * ProtocolConf writes these keys as the second payload byte, after GEN2_CODE.
     */
    static final int PROTO_SESSION = 0, PROTO_TARGET = 1, PROTO_ENCODING = 2, PROTO_BLF = 0x10, PROTO_Q = 0x12,
            PROTO_TARI = 0x14;
    /** Metadata flags asked for: read count, RSSI, antenna, frequency, timestamp, protocol; 0x80 adds embedded data. */
    static final int METADATA = 0x5F, METADATA_EMD = 0x80;
    /** Tag-specific sub-command: read the temperature of sensor tags. */
    static final int TAG_TEMPERATURE = 0x02;

    /**
     * Public and mutable; ParamSet looks up a region's code by key and ParamGet finds the region
     * by scanning for the code, so each code has to stay unique; a module code with no entry reads
     * back as null.
     */
    public static final Map<Reader.Region, Integer> regionToCodeMap = new EnumMap<Reader.Region, Integer>(Reader.Region.class);

    static {
        regionToCodeMap.put(Region.NA, 0x01);
        regionToCodeMap.put(Region.EU, 0x02);
        regionToCodeMap.put(Region.KR, 0x03);
        regionToCodeMap.put(Region.IN, 0x04);
        regionToCodeMap.put(Region.PRC, 0x06);
        regionToCodeMap.put(Region.EU2, 0x07);
        regionToCodeMap.put(Region.EU3, 0x08);
        regionToCodeMap.put(Region.PRC2, 0x0A);
        regionToCodeMap.put(Region.OPEN, 0xFF);
    }

    /** Bytes received while quick reading, parsed by SLBthReader.RevdQuicklyInfo. */
    public static class Message {
        /**
         * The asynchronous worker appends each received frame at writeIndex; both indexes are set
         * back to 0 when RevdQuicklyInfo reports a parse failure.
         */
        public byte[] data = new byte[1024];
        public int readIndex;
        public int writeIndex;
        /** When the bytes now in data began to arrive, and how long a frame may take to complete. */
        public long start;
        public long timeout = 1000;
        /** Skip frames that fail their CRC, up to a number of them, instead of failing. */
        public boolean ErrisAllowdata_v;
        int errors;

        /**
         * The pre-increment makes the first call see 1, so calls 1 to 10 return false and the 11th
         * and later return true.
         */
        public boolean ErrisOverAllow() {
            return ++errors > 10;
        }

        /**
         * Same as the static u16at but on this buffer; masking keeps bytes unsigned, so 0xFF 0xFE
         * gives 65534, not a negative value.
         */
        public int getu16at(int offset) {
            return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
        }
    }

    /**
     * Shared with slb, which frames over it; the asynchronous worker also reads it directly.
     */
    final Communication comm;
    /**
     * Bound to the same comm, so its frames and the asynchronous worker's direct reads use one
     * link.
     */
    final SLBthReader slb;
    /**
     * Receives the DataEvents of both workers and of ReadTagTemperature__, and is handed to the
     * firmware load for its notices.
     */
    final EventSourceObject eso = new EventSourceObject();

    /**
     * Only stored by paramSet; connect is what sends it to the module, so a change takes effect at
     * the next connect.
     */
    int baudRate = 115200;
    /**
     * Rows {logical antenna, tx port, rx port}; null means logical antennas equal module ports.
     */
    int[][] txRxMap;
    /**
     * GPO ids whose levels encode, bit by bit, the switch position SetAntenna selects; empty means
     * no GPO is driven.
     */
    int[] portSwitchGpos = new int[0];
    /**
     * Used by TagOpHead, by Embedded for every op but Lock, and by AsyncStartReading__.
     */
    Gen2.Password accessPassword = new Gen2.Password(0);
    /**
     * Its ordinal is sent as the mode byte by writeTagMemWords and by embedded WriteData.
     */
    Gen2.WriteMode writeMode = Gen2.WriteMode.WORD_ONLY;
    /**
     * read uses every sub-plan; StartTagEvent__ and AsyncStartReading__ use only the first.
     */
    ReadPlan plan = new SimpleReadPlan(null, TagProtocol.GEN2);
    /**
     * The logical antenna TagOpHead selects before each tag operation.
     */
    int tagopAntenna = 1;
    /**
     * In TagOpHead any value other than GEN2 is sent as the ISO 18000-6B code.
     */
    TagProtocol tagopProtocol = TagProtocol.GEN2;
    /**
     * Written by u16 into tag-operation and tag-temperature payloads, so only its low 16 bits
     * reach the module.
     */
    int commandTimeout = 1000;
    /**
     * paramSet also pushes it into comm; ReadTagLED__ raises comm's value for one call and
     * restores this one.
     */
    int transportTimeout = 1000;
    /**
     * When true, read keys tags by EPC plus embedded data, so one EPC read with different data
     * gives separate results.
     */
    boolean uniqueByData;
    /**
     * Set by connect; null before the first connect.
     */
    String softwareVersion, hardwareVersion;
    TagProtocol[] protocols;
    /**
     * Replaced by connect from the hardware version; passed to the firmware load and to
     * ReadTagLED__.
     */
    HardWareDetector.Module_Type module = HardWareDetector.Module_Type.MODOULE_SLR1100;

    /**
     * asyncRunning keeps the asynchronous worker looping and decides whether AsyncStartReading__
     * sets antennas; eventRunning keeps the tag-event worker looping. Volatile so a worker sees a
     * stop set from another thread.
     */
    volatile boolean asyncRunning, eventRunning;
    /**
     * Holds the one background thread that Join waits for; a second start replaces the reference.
     */
    Thread worker;

    /**
     * Package-private; slb is built over the same comm.
     */
    SerialReader(Communication comm) {
        this.comm = comm;
        slb = new SLBthReader(comm);
    }

    /**
     * synchronized so two Exchange calls, such as one from user code and one from the tag-event
     * worker, cannot interleave their frames; OptoBth_Comm's result value is taken as the answer
     * bytes, and a CommunicationException becomes a ReaderCommException with the same message.
     */
    private synchronized byte[] Exchange(byte[] frame) throws ReaderException {
        try {
            return (byte[]) slb.OptoBth_Comm(slb.new DataCmdReturn(), frame).GetValue();
        } catch (CommunicationException e) {
            throw new ReaderCommException(e.GetMessage());
        }
    }

    /**
     * Boxes the payload because Build_CustomCmds takes Byte[], frames it with the opcode's value
     * and exchanges it; callers index the returned answer data from 0.
     */
    byte[] Send(Opcode op, byte... data) throws ReaderException {
        Byte[] bdata = new Byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bdata[i] = data[i];
        }
        return Exchange(slb.Build_CustomCmds(op.value, bdata));
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so 0x1234 goes out as
     * 0x12, 0x34 and any higher bits are dropped.
     */
    static void u16(ByteArrayOutputStream o, int v) {
        o.write(v >> 8);
        o.write(v);
    }

    /**
     * Big-endian as two u16 halves: 0x01020304 gives 01 02 03 04.
     */
    static void u32(ByteArrayOutputStream o, int v) {
        u16(o, v >> 16);
        u16(o, v);
    }

    /**
     * Reads back what u16 writes; masking keeps the result in 0..65535.
     */
    static int u16at(byte[] b, int p) {
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }

    /**
     * A first byte of 0x80 or more lands in the sign bit, so the int comes out negative.
     */
    static int u32at(byte[] b, int p) {
        return (u16at(b, p) << 16) | u16at(b, p + 2);
    }

    /** A filter as the module takes it: option (bank, 0x8 inverted; 0 none), bit pointer(4), bit length(1), mask. */
    static void Select(ByteArrayOutputStream o, TagFilter f) {
        Gen2.Select s;
        // A Gen2.Select is sent as it is; a TagData is matched by its whole EPC starting at bit 32
        // of the EPC bank, where Gen2 puts the EPC after the CRC and PC words.
        if (f instanceof Gen2.Select) {
            s = (Gen2.Select) f;
        } else if (f instanceof TagData) {
            byte[] epc = ((TagData) f).epcBytes();
            s = new Gen2.Select(false, Gen2.Bank.EPC, 32, epc.length * 8, epc);
        } else {
            // Any other filter, null included, is sent as the single option byte 0.
            o.write(0);
            return;
        }
        // Indexed by the Gen2.Bank ordinal, so the result depends on that enum's declaration
        // order, and an ordinal of 4 or more throws.
        int[] bankcode = {1, 4, 2, 3};
        // For example, ordinal 1 inverted writes 4 | 8 = 12.
        o.write(bankcode[s.bank.ordinal()] | (s.invert ? 0x8 : 0));
        u32(o, s.bitPointer);
        o.write(s.bitLength);
        // Only the bytes covering bitLength are written: 12 bits gives (12 + 7) / 8 = 2 bytes;
        // bitLength itself went out as one byte, so only its low 8 bits survive.
        o.write(s.mask, 0, (s.bitLength + 7) / 8);
    }

    /** Timeout, protocol and access password that every tag operation starts with, on the tag-op antenna. */
    private ByteArrayOutputStream TagOpHead() throws ReaderException {
        // The antenna is switched before the payload is built, so every tag operation first sends
        // SET_ANTENNA, and any GPO frames, and a failure there aborts the operation.
        SetAntenna(tagopAntenna);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, commandTimeout);
        o.write(tagopProtocol == TagProtocol.GEN2 ? GEN2_CODE : ISO6B_CODE);
        u32(o, accessPassword.value);
        return o;
    }

    /**
     * Drives the switch GPOs (for the first antenna) and the module ports, as (tx, rx) pairs, of logical
     * antennas (txRxMap rows {antenna, tx, rx}).
     */
    void SetAntenna(int... ants) throws ReaderException {
        // Two bytes per antenna, (tx, rx), in the order given.
        byte[] ports = new byte[2 * ants.length];
        int position = 0;
        for (int a = 0; a < ants.length; a++) {
            // Without txRxMap, or for an antenna with no row, tx and rx are both the logical
            // number and the position stays 0.
            int ant = ants[a], tx = ant, rx = ant, pos = 0;
            if (txRxMap != null) {
                for (int[] row : txRxMap) {
                    if (row[0] == ant) {
                        tx = row[1];
                        rx = row[2];
                        break;
                    }
                }
                // pos counts earlier rows sharing this antenna's tx port: rows {1,1,1}, {2,1,1},
                // {3,2,2} give antenna 2 position 1 and antenna 3 position 0.
                for (int[] row : txRxMap) {
                    if (row[0] == ant) {
                        break;
                    }
                    if (row[1] == tx) {
                        pos++;
                    }
                }
            }
            // Only the first antenna's position drives the GPOs, since one switch setting is sent
            // per call.
            if (a == 0) {
                position = pos;
            }
            ports[2 * a] = (byte) tx;
            ports[2 * a + 1] = (byte) rx;
        }
        if (portSwitchGpos.length > 0) {
            GpioPin[] pins = new GpioPin[portSwitchGpos.length];
            for (int k = 0; k < pins.length; k++) {
                // Bit k of the position sets GPO k: position 1 with two GPOs makes the first high
                // and the second low.
                pins[k] = new GpioPin(portSwitchGpos[k], ((position >> k) & 1) != 0);
            }
            // The GPOs are driven before SET_ANTENNA is sent; if gpoSet fails, the ports are left
            // unchanged.
            gpoSet(pins);
        }
        Send(Opcode.SET_ANTENNA, ports);
    }

    /** The logical antennas: txRxMap's, or the module's ports (only the connected ones if asked). */
    int[] Antennas(boolean connected) throws ReaderException {
        // The answer is (port, flag) byte pairs; a zero flag counts as not connected.
        byte[] ports = Send(Opcode.GET_ANTENNA);
        List<Integer> ants = new ArrayList<Integer>();
        for (int i = 0; i < ports.length; i += 2) {
            if (connected && ports[i + 1] == 0) {
                continue;
            }
            if (txRxMap == null) {
                ants.add((int) ports[i]);
            }
            // With a map, every row whose tx equals the port is added, so one port behind a switch
            // yields several logical antennas and a port with no row yields none.
            for (int k = 0; txRxMap != null && k < txRxMap.length; k++) {
                if (txRxMap[k][1] == ports[i]) {
                    ants.add(txRxMap[k][0]);
                }
            }
        }
        int[] r = new int[ants.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ants.get(i);
        }
        // Sorted ascending, so callers see the same order whatever order the module lists its
        // ports in.
        Arrays.sort(r);
        return r;
    }

    @Override
    public void connect() throws ReaderException {
        // The stored baud rate is sent before the version request.
        Send(Opcode.BAUD_RATE, com.norrilin.Functional.Int_To_bytes(baudRate));
        byte[] v = Send(Opcode.VERSION);
        // Hardware version is bytes 4 to 7 dotted, then '-' and the big-endian word at byte 8;
        // software version is bytes 10 to 13.
        hardwareVersion = String.format("%d.%d.%d.%d", v[4], v[5], v[6], v[7]) + "-" + u16at(v, 8);
        softwareVersion = String.format("%d.%d.%d.%d", v[10], v[11], v[12], v[13]);
        module = HardWareDetector.Module(hardwareVersion);
        // Bit 1 of byte 15 set means every TagProtocol value is reported as supported; otherwise
        // only GEN2.
        protocols = (v[15] & 2) != 0 ? TagProtocol.values() : new TagProtocol[]{TagProtocol.GEN2};
    }

    @Override
    public void destroy() {
        // Cleared first so the tag-event worker stops after its current pass.
        eventRunning = false;
        try {
            // If stopping the module's reading fails, the exception is dropped;
            // AsyncStopReading__'s finally has by then cleared the flag and joined.
            if (asyncRunning) {
                AsyncStopReading__();
            }
        } catch (ReaderException e) {
            // the module cannot be reached to stop its reading
        }
        // Waits for whichever worker is left.
        Join();
    }

    private void Join() {
        // Skipped when called from the worker itself, since a thread cannot wait for its own end;
        // the wait is capped at 5000 ms, after which the reference is dropped even if the thread
        // still runs.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        worker = null;
    }

    @Override
    public EventSourceObject Eobject() {
        return eso;
    }

    /** One inventory of plan p on a logical antenna; the tag buffer, page by page. */
    List<SLBthReader.SLBTagsInvenInfo> Inventory(SimpleReadPlan p, int ant, long timeout) throws ReaderException {
        // The tag buffer is emptied after the antenna switch so TagBuffer returns only this
        // inventory's tags.
        SetAntenna(ant);
        Send(Opcode.CLEAR_TAG_BUFFER);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The cast keeps the low 32 bits and u16 the low 16 of those, so 70000 ms goes out as
        // 70000 - 65536 = 4464.
        u16(o, (int) timeout);
        // Here only ISO180006B maps to ISO6B_CODE; any other protocol, unlike in TagOpHead, is
        // sent as Gen2.
        o.write(p.protocol == TagProtocol.ISO180006B ? ISO6B_CODE : GEN2_CODE);
        Select(o, p.filter);
        Embedded(o, p);
        Send(Opcode.READ_TAGS, o.toByteArray());
        // The embedded-data flag is requested only when the plan carries an operation.
        return TagBuffer(METADATA | (p.op != null ? METADATA_EMD : 0));
    }

    /**
     * The plan's embedded operation, carried out on each tag the inventory finds: its tag-operation
     * opcode, then that command's payload with no filter; nothing without one.
     */
    void Embedded(ByteArrayOutputStream o, SimpleReadPlan p) {
        // With no op nothing is written, so the READ_TAGS payload then ends with the filter.
        TagOp op = p.op;
        if (op == null) {
            return;
        }
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // The embedded command carries its own timeout, protocol and password as TagOpHead writes
        // them, but without switching antenna.
        u16(e, commandTimeout);
        e.write(p.protocol == TagProtocol.ISO180006B ? ISO6B_CODE : GEN2_CODE);
        // A Lock carries its own access password; every other op uses the reader's.
        u32(e, op instanceof Gen2.Lock ? ((Gen2.Lock) op).accessPassword : accessPassword.value);
        Opcode code;
        if (op instanceof Gen2.ReadData) {
            Gen2.ReadData rd = (Gen2.ReadData) op;
            code = Opcode.READ_TAG;
            // The null target makes each field builder write the single 0 filter byte.
            ReadFields(e, null, rd.bank.ordinal(), rd.wordAddress, rd.len);
        } else if (op instanceof Gen2.WriteData) {
            Gen2.WriteData wd = (Gen2.WriteData) op;
            code = Opcode.WRITE_TAG;
            WriteFields(e, null, writeMode, wd.bank.ordinal(), wd.wordAddress, wd.data);
        } else if (op instanceof Gen2.BlockWrite) {
            Gen2.BlockWrite bw = (Gen2.BlockWrite) op;
            code = Opcode.WRITE_TAG;
            // BlockWrite always uses BLOCK_ONLY and sends only the first wordCount words;
            // Arrays.copyOf pads with zeros when wordCount exceeds the data's length.
            WriteFields(e, null, Gen2.WriteMode.BLOCK_ONLY, bw.bank.ordinal(), bw.wordPtr,
                    Arrays.copyOf(bw.data, bw.wordCount));
        } else if (op instanceof Gen2.WriteTag) {
            code = Opcode.WRITE_EPC;
            EpcFields(e, null, ((Gen2.WriteTag) op).epc);
        } else if (op instanceof Gen2.Lock) {
            code = Opcode.LOCK_TAG;
            LockFields(e, null, ((Gen2.Lock) op).action);
        } else if (op instanceof Gen2.Kill) {
            code = Opcode.KILL_TAG;
            KillFields(e, null, ((Gen2.Kill) op).password);
        } else {
            // read lock, bank, block pointer(4), block range, mask words, filter
            Gen2.BlockPermaLock bpl = (Gen2.BlockPermaLock) op;
            code = Opcode.BLOCK_PERMALOCK;
            e.write(bpl.readLock);
            e.write(bpl.bank.ordinal());
            u32(e, bpl.blockPtr);
            e.write(bpl.blockRange);
            for (short w : bpl.mask) {
                // Each mask word goes out big-endian.
                u16(e, w);
            }
            Select(e, null);
        }
        // Opcode first, then the whole sub-command as built in e.
        o.write(code.value);
        o.write(e.toByteArray(), 0, e.size());
    }

    /**
     * Requests pages until the module returns an empty one, keeping every non-empty page in
     * arrival order.
     */
    List<SLBthReader.SLBTagsInvenInfo> TagBuffer(int flags) throws ReaderException {
        List<SLBthReader.SLBTagsInvenInfo> pages = new ArrayList<SLBthReader.SLBTagsInvenInfo>();
        while (true) {
            // The 16-bit flags go big-endian then a 0 byte: METADATA | METADATA_EMD = 0xDF gives
            // 0x00, 0xDF, 0x00.
            byte[] ans = Send(Opcode.GET_TAG_BUFFER, (byte) (flags >> 8), (byte) flags, (byte) 0);
            SLBthReader.SLBTagsInvenInfo info;
            try {
                info = slb.new SLBTagsInvenInfo(ans);
            } catch (Exception e) {
                throw new ReaderCommException("bad tag buffer: " + e.getMessage());
            }
            if (info.Count() == 0) {
                return pages;
            }
            pages.add(info);
        }
    }

    /**
     * A MultiReadPlan yields its sub-plans; any other ReadPlan is cast to SimpleReadPlan, so
     * another type throws ClassCastException.
     */
    SimpleReadPlan[] Plans() {
        return plan instanceof MultiReadPlan ? ((MultiReadPlan) plan).plans : new SimpleReadPlan[]{(SimpleReadPlan) plan};
    }

    @Override
    public TagReadData[] read(long timeout) throws ReaderException {
        // Timestamps from the module are offsets added to this start time.
        long start = System.currentTimeMillis();
        // Keeps tags in the order they were first seen.
        Map<String, TagReadData> tags = new LinkedHashMap<String, TagReadData>();
        SimpleReadPlan[] plans = Plans();
        // The timeout is split by weight: timeout 1000 with weights 1 and 3 gives 250 and 750 ms;
        // when all weights are 0, each plan gets timeout / plan count.
        int weights = 0;
        for (SimpleReadPlan p : plans) {
            weights += p.weight;
        }
        for (SimpleReadPlan p : plans) {
            int[] ants = p.antennas.length > 0 ? p.antennas : Antennas(true);
            long share = weights == 0 ? timeout / plans.length : timeout * p.weight / weights;
            // A plan's share is split evenly across its antennas: 750 ms over 3 antennas is 250 ms
            // per inventory.
            for (int ant : ants) {
                for (SLBthReader.SLBTagsInvenInfo info : Inventory(p, ant, share / ants.length)) {
                    for (int i = 0; i < info.Count(); i++) {
                        SLBthReader.SLBTaginfo t = info.getTag(i);
                        String key = slb.bytes_Hexstr(t.EPC()) + (uniqueByData ? slb.bytes_Hexstr(t.EMD()) : "");
                        // On a repeat the first antenna is kept and read counts add up, while
                        // RSSI, frequency, timestamp and data come from the latest sighting.
                        TagReadData old = tags.get(key);
                        try {
                            tags.put(key, new TagReadData(new TagData(t.EPC()), old == null ? ant : old.antenna,
                                    t.TagReadCount() + (old == null ? 0 : old.readCount), t.Rssi(), t.Frequency(),
                                    start + t.Timestamp(), t.EMD()));
                        } catch (Exception e) {
                            // Any failure building a result ends the whole read; tags gathered so
                            // far are not returned.
                            throw new ReaderCommException("bad tag: " + e.getMessage());
                        }
                    }
                }
            }
        }
        return tags.values().toArray(new TagReadData[0]);
    }

    /** Payloads of the tag operations, after TagOpHead's fields: as their own command or embedded. */
    static void ReadFields(ByteArrayOutputStream o, TagFilter target, int bank, int address, int count) {
        // Bank and count are one byte each and the word address 32 bits, with the filter last.
        o.write(bank);
        u32(o, address);
        o.write(count);
        Select(o, target);
    }

    static void WriteFields(ByteArrayOutputStream o, TagFilter target, Gen2.WriteMode mode, int bank, int address,
                            short[] data) {
        // The mode goes as the WriteMode ordinal, and here the filter comes before the data words
        // rather than last.
        o.write(mode.ordinal());
        o.write(bank);
        u32(o, address);
        Select(o, target);
        for (short w : data) {
            u16(o, w);
        }
    }

    static void EpcFields(ByteArrayOutputStream o, TagFilter target, TagData epc) {
        Select(o, target);
        // The new EPC bytes follow the filter with no length byte.
        o.write(epc.epcBytes(), 0, epc.epcBytes().length);
    }

    /** Gen2: mask(2), action(2); ISO 18000-6B: the byte address(1). */
    static void LockFields(ByteArrayOutputStream o, TagFilter target, TagLockAction action) {
        // A Gen2 action sends mask and action words; any other action is cast to the ISO 18000-6B
        // type, so another kind throws ClassCastException.
        if (action instanceof Gen2.LockAction) {
            u16(o, ((Gen2.LockAction) action).mask);
            u16(o, ((Gen2.LockAction) action).action);
        } else {
            o.write(((Iso180006b.LockAction) action).address);
        }
        Select(o, target);
    }

    static void KillFields(ByteArrayOutputStream o, TagFilter target, int password) {
        // The kill password goes as 32 bits, before the filter.
        u32(o, password);
        Select(o, target);
    }

    @Override
    public short[] readTagMemWords(TagFilter target, int bank, int address, int count) throws ReaderException {
        ByteArrayOutputStream o = TagOpHead();
        ReadFields(o, target, bank, address, count);
        byte[] b = Send(Opcode.READ_TAG, o.toByteArray());
        // The answer bytes are paired big-endian into words; an odd trailing byte is dropped.
        short[] words = new short[b.length / 2];
        for (int i = 0; i < words.length; i++) {
            words[i] = (short) u16at(b, 2 * i);
        }
        return words;
    }

    @Override
    public byte[] readTagMemBytes(TagFilter target, int bank, int address, int count) throws ReaderException {
        // Reads the words covering the byte range: address 3, count 2 covers bytes 3 and 4, so it
        // starts at word 1 and reads (1 + 2 + 1) / 2 = 2 words.
        short[] words = readTagMemWords(target, bank, address / 2, (address % 2 + count + 1) / 2);
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            // Index relative to the first word read: byte 3 is (1 + 0) / 2 = 0, byte 4 is (1 + 1)
            // / 2 = 1.
            short w = words[(address % 2 + i) / 2];
            // Even absolute addresses are a word's high byte, odd ones its low byte.
            b[i] = (byte) (((address + i) % 2 == 0) ? w >> 8 : w);
        }
        return b;
    }

    @Override
    public void writeTagMemWords(TagFilter target, int bank, int address, short[] data) throws ReaderException {
        ByteArrayOutputStream o = TagOpHead();
        WriteFields(o, target, writeMode, bank, address, data);
        Send(Opcode.WRITE_TAG, o.toByteArray());
    }

    @Override
    public void writeTagMemBytes(TagFilter target, int bank, int address, byte[] data) throws ReaderException {
        // first is the starting word and words the number spanned, as in readTagMemBytes.
        int first = address / 2, words = (address % 2 + data.length + 1) / 2;
        short[] w = new short[words];
        // When the range starts or ends mid-word, the current words are read so the untouched byte
        // of each edge word is kept; an aligned write skips that read.
        if (address % 2 != 0 || data.length % 2 != 0) {
            w = readTagMemWords(target, bank, first, words);
        }
        for (int i = 0; i < data.length; i++) {
            int k = address % 2 + i;
            // Even positions replace the high byte and keep the low one, odd positions the
            // reverse: address 1 with data {0xAB} gives k = 1, so word 0 becomes (old & 0xff00) |
            // 0xAB.
            w[k / 2] = (short) (k % 2 == 0 ? (w[k / 2] & 0xff) | (data[i] << 8) : (w[k / 2] & 0xff00) | (data[i] & 0xff));
        }
        // The whole span is written back with the reader's write mode.
        writeTagMemWords(target, bank, first, w);
    }

    @Override
    public void writeTag(TagFilter target, TagData epc) throws ReaderException {
        ByteArrayOutputStream o = TagOpHead();
        EpcFields(o, target, epc);
        Send(Opcode.WRITE_EPC, o.toByteArray());
    }

    @Override
    public void lockTag(TagFilter target, TagLockAction action) throws ReaderException {
        ByteArrayOutputStream o = TagOpHead();
        LockFields(o, target, action);
        Send(Opcode.LOCK_TAG, o.toByteArray());
    }

    @Override
    public void killTag(TagFilter target, Gen2.Password password) throws ReaderException {
        ByteArrayOutputStream o = TagOpHead();
        // Only the password's value field is sent.
        KillFields(o, target, password.value);
        Send(Opcode.KILL_TAG, o.toByteArray());
    }

    /** Lines as [(id, level)...]: the module's GPIO, or the arm7b board's. */
    GpioPin[] Pins(Opcode op) throws ReaderException {
        // The answer is (id, level) byte pairs; any non-zero level is high, and an odd trailing
        // byte is ignored.
        byte[] b = Send(op);
        GpioPin[] pins = new GpioPin[b.length / 2];
        for (int i = 0; i < pins.length; i++) {
            pins[i] = new GpioPin(b[2 * i], b[2 * i + 1] != 0);
        }
        return pins;
    }

    void SetPins(Opcode op, GpioPin[] state) throws ReaderException {
        // Each pin becomes its id's low byte and 1 or 0.
        byte[] b = new byte[state.length * 2];
        for (int i = 0; i < state.length; i++) {
            b[2 * i] = (byte) state[i].id;
            b[2 * i + 1] = (byte) (state[i].high ? 1 : 0);
        }
        Send(op, b);
    }

    @Override
    public GpioPin[] gpiGet() throws ReaderException {
        return Pins(Opcode.GET_GPIO);
    }

    @Override
    public void gpoSet(GpioPin[] state) throws ReaderException {
        SetPins(Opcode.SET_GPIO, state);
    }

    public String[] GetIP() throws ReaderException {
        // Three 4-byte addresses, IP, subnet and gateway in that order, each shown as unsigned
        // dotted decimal.
        byte[] b = Send(Opcode.GET_IP);
        String[] r = new String[3];
        for (int i = 0; i < 3; i++) {
            r[i] = (b[4 * i] & 0xff) + "." + (b[4 * i + 1] & 0xff) + "." + (b[4 * i + 2] & 0xff) + "." + (b[4 * i + 3] & 0xff);
        }
        return r;
    }

    /**
     * Writes the same 12 bytes GetIP reads; each dotted part is parsed and its low 8 bits kept,
     * and a non-numeric part throws NumberFormatException before anything is sent.
     */
    public void SetIP(String ip, String subnet, String gateway) throws ReaderException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String a : new String[]{ip, subnet, gateway}) {
            for (String part : a.split("\\.")) {
                o.write(Integer.parseInt(part));
            }
        }
        Send(Opcode.SET_IP, o.toByteArray());
    }

    /**
     * The same (id, level) pairs as Pins, copied into the library's GPioPin type.
     */
    public GPioPin[] IOGET_Arm() throws ReaderException {
        GpioPin[] pins = Pins(Opcode.GET_IO);
        GPioPin[] r = new GPioPin[pins.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = new GPioPin(pins[i].id, pins[i].high);
        }
        return r;
    }

    public boolean IOSET_Arm(GPioPin[] gp) throws ReaderException {
        GpioPin[] pins = new GpioPin[gp.length];
        for (int i = 0; i < gp.length; i++) {
            pins[i] = new GpioPin(gp[i].ID(), gp[i].High());
        }
        SetPins(Opcode.SET_IO, pins);
        // Returns true whenever SetPins returns; a failure is thrown instead.
        return true;
    }

    public void ResetModule_arm7b() throws ReaderException {
        Send(Opcode.RESET_MODULE);
    }

    @Override
    public void StartTagEvent__() throws ReaderException {
        // Only the first plan is used and its antenna list is fixed here, so a later plan change
        // takes effect only on the next start.
        final SimpleReadPlan p = Plans()[0];
        final int[] ants = p.antennas.length > 0 ? p.antennas : Antennas(true);
        eventRunning = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (eventRunning) {
                        for (int ant : ants) {
                            // Each pass inventories every antenna for 100 ms and posts one event
                            // per buffer page, then sleeps 100 ms.
                            for (SLBthReader.SLBTagsInvenInfo info : Inventory(p, ant, 100)) {
                                eso.notifies(new DataEvent(info));
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // The first failure, an interrupted sleep included, is posted as text and ends
                    // the worker while eventRunning stays true; String.valueOf turns a null
                    // message into "null".
                    eso.notifies(new DataEvent(String.valueOf(e.getMessage())));
                }
            }
        });
        worker.start();
    }

    @Override
    public void EndTagEvent__() throws ReaderException {
        // The loop ends after its current pass; Join waits up to 5 s.
        eventRunning = false;
        Join();
    }

    @Override
    public Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para)
            throws ReaderException {
        // The tag-op head is followed by the area, the area password and either the new password,
        // for a password change, or a one-byte lock flag, then the filter.
        ByteArrayOutputStream o = TagOpHead();
        o.write(para.Area);
        u32(o, para.AccessPassword);
        if (type == Custom.CustomCmdType.KUNRUI_ChangeAreaPwd) {
            u32(o, para.NewPassword);
        } else {
            o.write(para.Lock ? 1 : 0);
        }
        Select(o, target);
        byte[] payload = o.toByteArray();
        Byte[] bdata = new Byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bdata[i] = payload[i];
        }
        // The sub-command code is found by the name of type, so each CustomCmdType needs a
        // same-named SLBSUBCmdCodeE constant or valueOf throws.
        Byte[] sub = slb.Build_CustomSubCmds(SLBthReader.SLBSUBCmdCodeE.valueOf(type.name()).value(), bdata);
        // Sent as the payload of an SLRMO_OP command through Exchange directly, bypassing Send's
        // Opcode enum.
        byte[] ans = Exchange(slb.Build_CustomCmds(SLBthReader.SLBCmdCodeE.SLRMO_OP.value(), sub));
        // The result is the answer from byte 12 on; a shorter answer makes copyOfRange throw.
        return new Custom.CustomResult(Arrays.copyOfRange(ans, 12, ans.length));
    }

    @Override
    public void BootApp() throws ReaderException {
        // An empty CarrytoProgram command; the answer is discarded.
        Exchange(slb.Build_CustomCmds(SLBthReader.SLBCmdCodeE.CarrytoProgram.value(), new Byte[0]));
    }

    @Override
    public void FirmwareLoad__(String filename) throws ReaderException, IOException {
        try {
            // Notices go through eso; IO and reader errors pass through unchanged and anything
            // else is wrapped with its message.
            slb.FirmwareLoad_slrmodule(filename, eso, module);
        } catch (IOException | ReaderException e) {
            throw e;
        } catch (Exception e) {
            throw new ReaderException("firmware load failed: " + e.getMessage());
        }
    }

    @Override
    public boolean ResetSettings__(boolean flag) {
        return slb.ResetSettings(flag);
    }

    @Override
    public void AsyncStartReading__(int option) throws ReaderException {
        SimpleReadPlan p = Plans()[0];
        if (!asyncRunning) { // a second start is refused by SLBthReader without touching the module
            SetAntenna(p.antennas.length > 0 ? p.antennas : Antennas(true));
        }
        // emb sets both the embedded-data metadata flag and bit 0x04 of the option word; a filter
        // sets bit 0x10.
        boolean emb = p.op != null;
        ByteArrayOutputStream pwd = new ByteArrayOutputStream(), filter = new ByteArrayOutputStream(),
                emd = new ByteArrayOutputStream();
        // Password, filter and embedded op are built separately because SLBthReader takes each as
        // its own byte list.
        u32(pwd, accessPassword.value);
        Select(filter, p.filter);
        Embedded(emd, p);
        slb.AsyncStartReading__((short) (METADATA | (emb ? METADATA_EMD : 0)), (byte) option,
                (short) ((p.filter != null ? 0x10 : 0) | (emb ? 0x04 : 0)), ToList(pwd), ToList(filter), ToList(emd));
        // Set only after SLBthReader accepted the start; if that call throws, no worker is
        // started.
        asyncRunning = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                while (asyncRunning) {
                    try {
                        // Reads a frame's 2-byte head at writeIndex, then the rest: the second
                        // byte is a length and the frame totals length + 7 bytes, so length 10
                        // reads 15 more and advances writeIndex by 17.
                        comm.Comm_Read(m.data, m.writeIndex, 2);
                        comm.Comm_Read(m.data, m.writeIndex + 2, (m.data[m.writeIndex + 1] & 0xff) + 5);
                        m.writeIndex += (m.data[m.writeIndex + 1] & 0xff) + 7;
                        m.start = System.currentTimeMillis();
                    } catch (CommunicationException e) {
                        // A failed read just retries; the loop ends only when asyncRunning is
                        // cleared.
                        continue;
                    }
                    try {
                        // Tags are posted as one event; a parse failure reported by
                        // RevdQuicklyInfo is posted as text and empties the buffer.
                        SLBthReader.RevdQuicklyInfo ri = slb.new RevdQuicklyInfo(m);
                        if (ri.Count() > 0) {
                            eso.notifies(new DataEvent(ri));
                        } else if (ri.isex) {
                            eso.notifies(new DataEvent(String.valueOf(ri.rex.getMessage())));
                            m.readIndex = m.writeIndex = 0;
                        }
                    } catch (ReaderException e) {
                        // A thrown ReaderException is posted but the buffer is kept and reading
                        // goes on.
                        eso.notifies(new DataEvent(String.valueOf(e.getMessage())));
                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Boxes the stream's bytes in order for SLBthReader's list parameters.
     */
    static List<Byte> ToList(ByteArrayOutputStream o) {
        List<Byte> l = new ArrayList<Byte>();
        for (byte b : o.toByteArray()) {
            l.add(b);
        }
        return l;
    }

    @Override
    public void AsyncStopReading__() throws ReaderException {
        try {
            // Whether or not the module stop succeeds, the flag is cleared and the worker joined
            // before Comm_Clear is called, so the worker is no longer reading when the link is
            // cleared.
            slb.AsyncStopReading__(true);
        } finally {
            asyncRunning = false;
            Join();
            comm.Comm_Clear();
        }
    }

    @Override
    public int ReadTagLED__(TagFilter target, short timeout, short metaflag, R2000_calibration.TagLED_DATA tagled)
            throws ReaderException {
        // the module answers when the LED time is over: the transport waits as long as SLBthReader does
        int set = transportTimeout;
        // With bit 15 of metaflag set, the high and low bytes of timeout are summed and scaled by
        // 100: 0x0203 gives (2 + 3) * 100 = 500, plus 1000 makes 1500 ms; otherwise it is timeout
        // + 1000.
        int wait = ((metaflag & 0x8000) != 0 ? (((timeout & 0xff00) >> 8) + (timeout & 0xff)) * 100 : timeout) + 1000;
        // The transport timeout is only raised, never lowered, and the stored value is restored in
        // finally even if the read fails.
        comm.Comm_SetParam(ParamNames.Reader_TransportTimeout, Math.max(set, wait));
        try {
            return slb.ReadTagLED__(target, timeout, metaflag, accessPassword.value, module, tagled);
        } finally {
            comm.Comm_SetParam(ParamNames.Reader_TransportTimeout, set);
        }
    }

    @Override
    public void ReadTagTemperature__() throws ReaderException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Sub-command byte, then the timeout; the results are drawn from the tag buffer with
        // embedded data and posted page by page through eso rather than returned.
        o.write(TAG_TEMPERATURE);
        u16(o, commandTimeout);
        Send(Opcode.TAG_SPECIFIC, o.toByteArray());
        for (SLBthReader.SLBTagsInvenInfo info : TagBuffer(METADATA | METADATA_EMD)) {
            eso.notifies(new DataEvent(info));
        }
    }

    /** A Gen2 setting of the module: [5, key, values]. */
    byte[] ProtocolConf(int key) throws ReaderException {
        byte[] b = Send(Opcode.GET_PROTOCOL_CONF, (byte) GEN2_CODE, (byte) key);
        // Dropping the first two bytes makes index 0 the first value.
        return Arrays.copyOfRange(b, 2, b.length);
    }

    /**
     * Payload is GEN2_CODE, the key, then the values unchanged.
     */
    void ProtocolConf(int key, byte... val) throws ReaderException {
        byte[] b = new byte[val.length + 2];
        b[0] = GEN2_CODE;
        b[1] = (byte) key;
        System.arraycopy(val, 0, b, 2, val.length);
        Send(Opcode.SET_PROTOCOL_CONF, b);
    }

    /** A reader configuration of the module: [1, key, value]. */
    int ReaderConf(int key) throws ReaderException {
        // The third answer byte, signed; callers only test it against 0.
        return Send(Opcode.GET_READER_CONF, (byte) 1, (byte) key)[2];
    }

    /** Per-port powers: [1, (port, power(2))...]. */
    int[][] PortPowers(Opcode op) throws ReaderException {
        // The first answer byte is skipped and each 3 bytes after it are a port and its big-endian
        // power; a partial group is dropped, so 7 bytes give 2 entries.
        byte[] b = Send(op, (byte) 1);
        int[][] r = new int[(b.length - 1) / 3][];
        for (int i = 0; i < r.length; i++) {
            r[i] = new int[]{b[1 + 3 * i], u16at(b, 2 + 3 * i)};
        }
        return r;
    }

    /**
     * Same layout as read: a leading 1, then port and 16-bit power per entry.
     */
    void PortPowers(Opcode op, int[][] list) throws ReaderException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(1);
        for (int[] e : list) {
            o.write(e[0]);
            u16(o, e[1]);
        }
        Send(op, o.toByteArray());
    }

    /** Power-on register values as text; the frequency list as comma-separated kHz. */
    static Object Text(Object v) {
        // An Integer[] becomes a comma list, so {902750, 903250} gives "902750,903250"; a byte[]
        // becomes ASCII text; anything else its toString, and null stays null.
        if (v instanceof Integer[]) {
            StringBuilder sb = new StringBuilder();
            for (Integer i : (Integer[]) v) {
                sb.append(sb.length() > 0 ? "," : "").append(i);
            }
            return sb.toString();
        }
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.US_ASCII);
        }
        return v == null ? null : v.toString();
    }

    static SLBthReader.ADDRESS InitModeAddress(String name) {
        // The last path segment names the ADDRESS constant, XBCUSTOM being looked up as XBUPDA; an
        // unknown segment makes valueOf throw IllegalArgumentException, which paramGet and
        // paramSet wrap.
        String a = name.substring(name.lastIndexOf('/') + 1);
        return SLBthReader.ADDRESS.valueOf(a.equals("XBCUSTOM") ? "XBUPDA" : a);
    }

    @Override
    public Object paramGet(String name) throws ReaderException {
        // ReaderExceptions pass through, a CommunicationException becomes a ReaderCommException,
        // and anything else, such as a bad cast or enum name, is wrapped with the parameter name
        // as prefix.
        try {
            return ParamGet(name);
        } catch (ReaderException e) {
            throw e;
        } catch (CommunicationException e) {
            throw new ReaderCommException(e.GetMessage());
        } catch (Exception e) {
            throw new ReaderException(name + ": " + e.getMessage());
        }
    }

    private Object ParamGet(String name) throws Exception {
        // Matched before the switch because the last segment varies.
        if (name.startsWith("/reader/initMode/")) {
            return Text(slb.ParamGet(InitModeAddress(name)).GetValue());
        }
        switch (name) {
            case "/reader/baudRate":
                // These three return the stored objects themselves, so an array read here is the
                // one paramSet stored.
                return baudRate;
            case "/reader/antenna/txRxMap":
                return txRxMap;
            case "/reader/antenna/portSwitchGpos":
                return portSwitchGpos;
            case ParamNames.Reader_Antenna_CheckPort:
                return ReaderConf(SLBthReader.Param_ReaderConf.Check_Antenna_Connection.value()) != 0;
            case ParamNames.Reader_Option_Tagfoucs:
                return ReaderConf(CONF_TAG_FOCUS) != 0;
            case ParamNames.Reader_Antenna_ConnectedPortList:
                return Antennas(true);
            case ParamNames.Reader_Antenna_PortList:
                return Antennas(false);
            case ParamNames.Reader_Gen2_AccessPassword:
                return accessPassword;
            case ParamNames.Reader_Gen2_BLF:
                // BLF is the first two value bytes, big-endian.
                return u16at(ProtocolConf(PROTO_BLF), 0);
            case ParamNames.Reader_Gen2_Q: {
                byte[] q = ProtocolConf(PROTO_Q);
                // A first byte of 0 means dynamic Q; otherwise the second byte is the static
                // initial Q.
                return q[0] == 0 ? new Gen2.DynamicQ() : new Gen2.StaticQ(q[1]);
            }
            case ParamNames.Reader_Gen2_Tari:
                // Tari, session and encoding are enum ordinals in the first value byte; a byte
                // outside the enum's range throws.
                return Gen2.Tari.values()[ProtocolConf(PROTO_TARI)[0]];
            case ParamNames.Reader_Gen2_Session:
                return Gen2.Session.values()[ProtocolConf(PROTO_SESSION)[0]];
            case ParamNames.Reader_Gen2_TagEncoding:
                return Gen2.TagEncoding.values()[ProtocolConf(PROTO_ENCODING)[0]];
            case ParamNames.Reader_Gen2_Target: {
                byte[] t = ProtocolConf(PROTO_TARGET);
                // A first byte of 1 means the second byte is a Target ordinal; otherwise a second
                // byte of 0 gives AB and any other BA, the inverse of how ParamSet encodes
                // ordinals from 2 up.
                return t[0] == 1 ? Gen2.Target.values()[t[1]] : (t[1] == 0 ? Gen2.Target.AB : Gen2.Target.BA);
            }
            case ParamNames.Reader_Gen2_WriteMode:
                return writeMode;
            case ParamNames.Reader_Radio_EnablePowerSave:
                // A non-zero first byte means power save is on.
                return Send(Opcode.GET_POWER_MODE)[0] != 0;
            case ParamNames.Reader_Radio_PortReadPowerList:
                return PortPowers(Opcode.GET_READ_POWER);
            case ParamNames.Reader_Radio_PortWritePowerList:
                return PortPowers(Opcode.GET_WRITE_POWER);
            case ParamNames.Reader_Radio_PortPowerList: {
                // Read and write lists are paired by index, taking the port from the read list; a
                // write list shorter than the read list throws.
                int[][] r = PortPowers(Opcode.GET_READ_POWER), w = PortPowers(Opcode.GET_WRITE_POWER);
                AntPower[] ap = new AntPower[r.length];
                for (int i = 0; i < ap.length; i++) {
                    ap[i] = new AntPower(r[i][0], r[i][1], w[i][1]);
                }
                return ap;
            }
            case ParamNames.Reader_Radio_ReadPower:
                // Read power, maximum and minimum are the big-endian words at bytes 0, 2 and 4 of
                // the same GET_READ_POWER answer.
                return u16at(Send(Opcode.GET_READ_POWER), 0);
            case ParamNames.Reader_Radio_PowerMax:
                return u16at(Send(Opcode.GET_READ_POWER), 2);
            case ParamNames.Reader_Radio_PowerMin:
                return u16at(Send(Opcode.GET_READ_POWER), 4);
            case ParamNames.Reader_Radio_WritePower:
                return u16at(Send(Opcode.GET_WRITE_POWER), 0);
            case ParamNames.Reader_Radio_Temperature:
                // The first answer byte, signed.
                return (int) Send(Opcode.GET_TEMPERATURE)[0];
            case ParamNames.Reader_Read_Plan:
                return plan;
            case ParamNames.Reader_Region_HopTable: {
                byte[] b = Send(Opcode.GET_HOP);
                // A run of 32-bit frequencies; trailing bytes short of 4 are ignored.
                int[] f = new int[b.length / 4];
                for (int i = 0; i < f.length; i++) {
                    f[i] = u32at(b, 4 * i);
                }
                return f;
            }
            case ParamNames.Reader_Region_Id: {
                // Read unsigned so OPEN's 0xFF matches; a code with no entry gives null.
                int code = Send(Opcode.GET_REGION)[0] & 0xff;
                for (Map.Entry<Region, Integer> e : regionToCodeMap.entrySet()) {
                    if (e.getValue() == code) {
                        return e.getKey();
                    }
                }
                return null;
            }
            case ParamNames.Reader_Tagop_Antenna:
                return tagopAntenna;
            case ParamNames.Reader_Tagop_Protocol:
                return tagopProtocol;
            case ParamNames.Reader_Version_Software:
                return softwareVersion;
            case ParamNames.Reader_Version_Hardware:
                return hardwareVersion;
            case ParamNames.Reader_Version_SupportedProtocols:
                return protocols;
            case ParamNames.Reader_CommandTimeout:
                return commandTimeout;
            case ParamNames.Reader_TransportTimeout:
                return transportTimeout;
            case ParamNames.Reader_TagReadData_UniqueByData:
                return uniqueByData;
            case ParamNames.Reader_Perma_Radio_PortPowerList: {
                short[] v = slb.Get_Ant_Power_Time();
                // A 17-value answer is four antennas with powers at 2 + 4i and 3 + 4i; any other
                // non-empty answer is one AntPower from its first three values; an empty one gives
                // none.
                int n = v.length == 17 ? 4 : (v.length == 0 ? 0 : 1);
                AntPower[] ap = new AntPower[n];
                for (int i = 0; i < n; i++) {
                    ap[i] = n == 1 ? new AntPower(v[0], v[1], v[2]) : new AntPower(i + 1, v[2 + 4 * i], v[3 + 4 * i]);
                }
                return ap;
            }
            case ParamNames.Reader_Perma_Region_HopTable:
                return slb.Get_Frenqency();
            case ParamNames.Reader_Perma_Region_HopTime:
                return slb.Get_Frenqency_time();
            case ParamNames.Reader_Perma_Antenna_CheckPort:
                return slb.Get_ReaderConfig(SLBthReader.Param_ReaderConf.Check_Antenna_Connection);
            case ParamNames.Reader_Perma_Gen2_Millerm:
                return slb.Get_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_M);
            case ParamNames.Reader_Perma_Gen2_Q:
                return slb.Get_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Q);
            case ParamNames.Reader_Perma_Gen2_Session: {
                int v = (Integer) slb.Get_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Session);
                // Values 0 to 3 become the library's enum constant; larger values are returned as
                // the raw int, as for the target below.
                return v < 4 ? com.norrilin.Gen2.SessionE.values()[v] : v;
            }
            case ParamNames.Reader_Perma_Gen2_Target: {
                int v = (Integer) slb.Get_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Target);
                return v < 4 ? com.norrilin.Gen2.TargetE.values()[v] : v;
            }
            case ParamNames.Reader_Perma_Region_Id:
                return slb.Get_Region();
        }
        throw new ReaderException("no such parameter: " + name);
    }

    @Override
    public void paramSet(String name, Object value) throws ReaderException {
        // Wraps failures the same way as paramGet.
        try {
            ParamSet(name, value);
        } catch (ReaderException e) {
            throw e;
        } catch (CommunicationException e) {
            throw new ReaderCommException(e.GetMessage());
        } catch (Exception e) {
            throw new ReaderException(name + ": " + e.getMessage());
        }
    }

    private void ParamSet(String name, Object value) throws Exception {
        if (name.startsWith("/reader/initMode/")) {
            // A false result from SLBthReader is raised as an error.
            if (!slb.ParamSet(InitModeAddress(name), (String) value)) {
                throw new ReaderException(name + ": not stored");
            }
            return;
        }
        switch (name) {
            // These only change fields; nothing is sent until the field is next used, the baud
            // rate at connect and the map and GPOs at the next SetAntenna.
            case "/reader/baudRate":
                baudRate = (Integer) value;
                return;
            case "/reader/antenna/txRxMap":
                txRxMap = (int[][]) value;
                return;
            case "/reader/antenna/portSwitchGpos":
                portSwitchGpos = (int[]) value;
                return;
            case ParamNames.Reader_Antenna_CheckPort:
                // Payload is 1, the key and 0 or 1, the layout ReaderConf reads back.
                Send(Opcode.SET_READER_CONF, (byte) 1, (byte) SLBthReader.Param_ReaderConf.Check_Antenna_Connection.value(),
                        (byte) ((Boolean) value ? 1 : 0));
                return;
            case ParamNames.Reader_Option_Tagfoucs:
                Send(Opcode.SET_READER_CONF, (byte) 1, (byte) CONF_TAG_FOCUS, (byte) ((Boolean) value ? 1 : 0));
                return;
            case ParamNames.Reader_Gen2_AccessPassword:
                accessPassword = (Gen2.Password) value;
                return;
            case ParamNames.Reader_Gen2_BLF:
                // Two bytes big-endian, the two ParamGet reads back; (byte) (int) keeps the low
                // byte.
                ProtocolConf(PROTO_BLF, (byte) ((Integer) value >> 8), (byte) (int) (Integer) value);
                return;
            case ParamNames.Reader_Gen2_Q:
                if (value instanceof Gen2.StaticQ) {
                    // A StaticQ sends flag 1 and the initial Q; anything else, null included,
                    // sends flag 0.
                    ProtocolConf(PROTO_Q, (byte) 1, (byte) ((Gen2.StaticQ) value).initialQ);
                } else {
                    ProtocolConf(PROTO_Q, (byte) 0);
                }
                return;
            case ParamNames.Reader_Gen2_Tari:
                ProtocolConf(PROTO_TARI, (byte) ((Gen2.Tari) value).ordinal());
                return;
            case ParamNames.Reader_Gen2_Session:
                ProtocolConf(PROTO_SESSION, (byte) ((Gen2.Session) value).ordinal());
                return;
            case ParamNames.Reader_Gen2_TagEncoding:
                ProtocolConf(PROTO_ENCODING, (byte) ((Gen2.TagEncoding) value).ordinal());
                return;
            case ParamNames.Reader_Gen2_Target: {
                int t = ((Gen2.Target) value).ordinal();
                // Ordinals 0 and 1 go as they are with flag 1; higher ones go with flag 0 and
                // ordinal - 2, so ordinal 3 sends 0, 1.
                ProtocolConf(PROTO_TARGET, (byte) (t < 2 ? 1 : 0), (byte) (t < 2 ? t : t - 2));
                return;
            }
            case ParamNames.Reader_Gen2_WriteMode:
                writeMode = (Gen2.WriteMode) value;
                return;
            case ParamNames.Reader_Radio_EnablePowerSave:
                Send(Opcode.SET_POWER_MODE, (byte) ((Boolean) value ? 1 : 0));
                return;
            case ParamNames.Reader_Radio_PortReadPowerList:
                PortPowers(Opcode.SET_READ_POWER, (int[][]) value);
                return;
            case ParamNames.Reader_Radio_PortWritePowerList:
                PortPowers(Opcode.SET_WRITE_POWER, (int[][]) value);
                return;
            case ParamNames.Reader_Radio_PortPowerList: {
                // Each AntPower is split into a read and a write entry, and read powers are sent
                // first; if the write call fails, the new read powers stay set.
                AntPower[] ap = (AntPower[]) value;
                int[][] r = new int[ap.length][], w = new int[ap.length][];
                for (int i = 0; i < ap.length; i++) {
                    r[i] = new int[]{ap[i].antid, ap[i].readpower};
                    w[i] = new int[]{ap[i].antid, ap[i].writepower};
                }
                PortPowers(Opcode.SET_READ_POWER, r);
                PortPowers(Opcode.SET_WRITE_POWER, w);
                return;
            }
            case ParamNames.Reader_Radio_ReadPower:
                // The low 16 bits, big-endian.
                Send(Opcode.SET_READ_POWER, (byte) ((Integer) value >> 8), (byte) (int) (Integer) value);
                return;
            case ParamNames.Reader_Radio_WritePower:
                Send(Opcode.SET_WRITE_POWER, (byte) ((Integer) value >> 8), (byte) (int) (Integer) value);
                return;
            case ParamNames.Reader_Read_Plan:
                plan = (ReadPlan) value;
                return;
            case ParamNames.Reader_Region_HopTable: {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                // Each frequency as 32 bits, in list order.
                for (int f : (int[]) value) {
                    u32(o, f);
                }
                Send(Opcode.SET_HOP, o.toByteArray());
                return;
            }
            case ParamNames.Reader_Region_Id:
                // A region with no entry makes get return null, and the unboxing then throws a
                // NullPointerException that paramSet wraps.
                Send(Opcode.SET_REGION, (byte) (int) regionToCodeMap.get((Region) value));
                return;
            case ParamNames.Reader_Tagop_Antenna:
                tagopAntenna = (Integer) value;
                return;
            case ParamNames.Reader_Tagop_Protocol:
                tagopProtocol = (TagProtocol) value;
                return;
            case ParamNames.Reader_CommandTimeout:
                commandTimeout = (Integer) value;
                return;
            case ParamNames.Reader_TransportTimeout:
                // Kept here and pushed to comm so reading the parameter matches the link's
                // setting.
                transportTimeout = (Integer) value;
                comm.Comm_SetParam(ParamNames.Reader_TransportTimeout, value);
                return;
            case ParamNames.Reader_TagReadData_UniqueByData:
                uniqueByData = (Boolean) value;
                return;
            case ParamNames.Reader_Perma_Radio_PortPowerList: {
                short[] v = (short[]) value;
                // The value is a flat list of (read, write, time) triples; null sends empty arrays
                // with the last flag true, and values beyond the last whole triple are ignored.
                int n = v == null ? 0 : v.length / 3;
                short[] r = new short[n], w = new short[n], t = new short[n];
                for (int i = 0; i < n; i++) {
                    r[i] = v[3 * i];
                    w[i] = v[3 * i + 1];
                    t[i] = v[3 * i + 2];
                }
                slb.Set_Ant_Power_Time(r, w, t, v == null);
                return;
            }
            case ParamNames.Reader_Perma_Region_HopTable:
                // For these persistent settings, null passes 0 or null with the final flag set to
                // true.
                slb.Set_Frenqency((int[]) value, value == null);
                return;
            case ParamNames.Reader_Perma_Region_HopTime:
                slb.Set_Frenqency_time(value == null ? 0 : (Integer) value, value == null);
                return;
            case ParamNames.Reader_Perma_Antenna_CheckPort:
                // Unlike the others, null fails on unboxing here and the final flag is always
                // false.
                slb.Set_ReaderConfig(SLBthReader.Param_ReaderConf.Check_Antenna_Connection, (Integer) value, false);
                return;
            case ParamNames.Reader_Perma_Gen2_Millerm:
                slb.Set_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_M, value == null ? 0 : (Integer) value, value == null);
                return;
            case ParamNames.Reader_Perma_Gen2_Q:
                slb.Set_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Q, value == null ? 0 : (Integer) value, value == null);
                return;
            case ParamNames.Reader_Perma_Gen2_Session:
                // Session and target are stored as their enum ordinal.
                slb.Set_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Session, value == null ? 0 : ((Enum<?>) value).ordinal(), value == null);
                return;
            case ParamNames.Reader_Perma_Gen2_Target:
                slb.Set_ProtocolConfig(SLBthReader.Param_Protocol.Gen2_Target, value == null ? 0 : ((Enum<?>) value).ordinal(), value == null);
                return;
            case ParamNames.Reader_Perma_Region_Id:
                slb.Set_Region((com.norrilin.Region.RegionE) value, value == null);
                return;
            case ParamNames.Reader_Perma_reset:
                // Only TRUE triggers the reset; false and null do nothing.
                if (Boolean.TRUE.equals(value)) {
                    slb.Set_default();
                }
                return;
        }
        // Reached only for names the switch does not match.
        throw new ReaderException("no such parameter: " + name);
    }
}
