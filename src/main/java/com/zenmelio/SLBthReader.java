/*
 * Drives a tag-reader module over a Communication link with a framed binary protocol. Each request
 * is 0xFF, a length byte, an opcode, the payload and a two-byte CRC, and each reply adds a
 * two-byte status after the opcode. Most settings travel as sub-frames (a fixed 10-byte prefix, a
 * 16-bit sub-code, data, a byte sum and 0xBB) wrapped in an 0xAA frame. Build_ToSubOp_Cmds and
 * Build_ToOp_Cmds build them, and OptoBth sends them and blocks in the synchronized receiveMessage
 * until a matching, CRC-checked reply arrives. Parameter reads and writes share the ParamList map,
 * and firmware loading streams a file as flash writes, checks it and restarts the module. The
 * inner classes turn reply payloads and the continuous-read stream into tag objects whose layout
 * follows metadata flag bits.
 */
package com.zenmelio;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.Functional;
import com.norrilin.HardWareDetector;
import com.norrilin.OpFailedException;
import com.norrilin.R2000_calibration;
import com.norrilin.Region;
import com.tool.log.LogD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance owns one link (comm) plus the state its operations share: ParamList, the
 * async-reading flag and the oncemore/interval pair. Only receiveMessage is synchronized. Each
 * public operation builds its frames from scratch, so calls do not depend on one another except
 * through those fields.
 */
public class SLBthReader {

    /**
     * Sixteen-entry lookup table for calcCrc, indexed by the top four bits of the running 16-bit
     * register. It lets that method fold in a whole nibble per step instead of one bit at a time.
     */
    private static int[] crcTable = {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef
    };

    private final int maxregister = 10;
    /**
     * Written together by SetOnceMoreInterval. The _oncemore parameter methods set them to 64 and
     * 0 before every piece they send.
     */
    int oncemore = 64;
    int interval = 220;

    /**
     * True from a successful AsyncStartReading__ write until AsyncStopReading__ returns or throws,
     * because its finally block clears it either way. A second start while it is true is refused
     * with MT_OP_EXECING before anything is written.
     */
    boolean m_IsAsyncReading;

    /**
     * Start-of-frame byte. It is the first byte of every frame built here, and receiveMessage and
     * RevdQuicklyInfo scan for it when they have to resynchronise on incoming bytes.
     */
    private byte HeaderCode = (byte) 0xFF;
    /**
     * Closing byte of every sub-frame built by Build_ToSubOp_Cmds, placed after the byte sum.
     */
    private final byte Subendcode = (byte) 0xBB;
    /**
     * Second payload byte of the Set_/Get_ settings commands: 0 asks the module for a value and
     * Subcmd_set (1) stores one.
     */
    private final byte Subcmd_get = 0;
    private final byte Subcmd_set = 1;
    /**
     * Marker for the RUNTOAPP item. Set_AutoApp(true) sends it, and GetValue reports true only
     * when the returned 4-byte value equals it exactly.
     */
    private final int defval = 0xA5A55A5A;

    /**
     * Link that every frame is written to and read from. The no-argument constructor leaves it
     * null, so it must be assigned before any command is sent.
     */
    public Communication comm;

    /**
     * Sizes of TAGINFO's fixed EmbededData and EpcId buffers.
     */
    private final static int MAXEMBDATALEN = 128;
    private final static int MAXEPCBYTESCNT = 62;

    public SLBthReader() {
    }

    /**
     * Keeps the caller's link; nothing is sent until a command method runs.
     */
    public SLBthReader(Communication ccomm) {
        comm = ccomm;
    }

    /**
     * Adds all bytes and keeps the low 8 bits. Signed bytes give the same low byte as unsigned
     * ones: 0xAA, 0x03 and 0x04 sum to -86+3+4 = -79, whose low byte is 0xB1 = 0xAA+0x03+0x04.
     */
    private Byte GetSubcrc(Byte[] data) {
        int Temp = 0;

        for (int i = 0; i < data.length; i++) {
            Temp += data[i];
        }
        return (byte) (Temp & 0x00ff);
    }

    /**
     * Computes the CRC of an outgoing frame. It seeds calcCRC8 with 0xFFFF, feeds the length byte
     * and the opcode, then the command.length-5 payload bytes that sit between the opcode and the
     * two empty CRC slots. The leading 0xFF is not covered. The result is returned high byte
     * first, which is the order Build_ToOp_Cmds stores it in.
     */
    private byte[] calcCRC(byte[] command) {
        short tempcalcCRC1 = calcCRC8((short) 0xFFFF, command[1]);
        tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[2]);

        byte[] CRC = new byte[2];
        // A zero length byte means the frame has no payload, so only length and opcode are fed.
        // For a 5-byte frame the loop bound would be 0 anyway.
        if (command[1] != 0) {

            for (int i = 0; i < command.length - 5; i++) {
                tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[i + 3]);
            }
        }
        CRC[0] = (byte) ((tempcalcCRC1 & 0xFF00) >> 8);
        CRC[1] = (byte) (tempcalcCRC1 & 0x00FF);

        return CRC;
    }

    /**
     * Like calcCRC, but it feeds every byte from index 3 to the end of the array with no length
     * check. It therefore expects an array that has no trailing CRC slots.
     */
    private byte[] calcReturnCRC(byte[] command) {
        short tempcalcCRC1 = calcCRC8((short) 0xFFFF, command[1]);
        tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[2]);

        byte[] CRC = new byte[2];
        for (int i = 0; i < command.length - 3; i++) {
            tempcalcCRC1 = calcCRC8(tempcalcCRC1, command[i + 3]);
        }
        CRC[0] = (byte) ((tempcalcCRC1 & 0xFF00) >> 8);
        CRC[1] = (byte) (tempcalcCRC1 & 0x00FF);
        return CRC;
    }

    /**
     * Shifts the eight bits of ch into the 16-bit register, most significant bit first. After each
     * shift the register is XORed with 0x1021 when the bit pushed out of bit 15 was set. The
     * returned short is the new register, and calcCRC chains one call per byte.
     */
    private short calcCRC8(short beginner, byte ch) {
        byte[] tempByteArray = new byte[16];

        byte element80 = (byte) 0x80;

        boolean[] forxorFlag = new boolean[16];

        // Each pass copies the register's high byte into flags 0-7 and its low byte into flags
        // 8-15, bit 0 first. The reversal that follows then puts the old bit 15 into flag 0.
        for (int i = 0; i < 8; i++) {
            tempByteArray[0] = (byte) ((beginner & 0xFF00) >> 8);
            tempByteArray[1] = (byte) (beginner & 0x00FF);
            for (int k = 0; k < 8; k++) {
                if (((tempByteArray[0] >> k) & 0x01) == 1) {
                    forxorFlag[k] = true;
                } else {
                    forxorFlag[k] = false;
                }
            }

            for (int k = 8; k < 16; k++) {
                if (((tempByteArray[1] >> (k - 8)) & 0x01) == 1) {
                    forxorFlag[k] = true;
                } else {
                    forxorFlag[k] = false;
                }
            }

            // reverse!
            for (int k = 0; k < 4; k++) {
                boolean tempb = forxorFlag[k];
                forxorFlag[k] = forxorFlag[7 - k];
                forxorFlag[7 - k] = tempb;
            }

            for (int k = 8; k < 12; k++) {
                boolean tempb = forxorFlag[k];
                forxorFlag[k] = forxorFlag[23 - k];
                forxorFlag[23 - k] = tempb;
            }

            // xor_15 is the register's old top bit, captured before the left shift discards it.
            byte xor_15 = (byte) (forxorFlag[0] ? 1 : 0);

            beginner <<= 1;

            // element80 steps through 0x80, 0x40 … 0x01 over the eight passes, picking the next
            // bit of ch from the top down. A set bit becomes the new bit 0 of the register through
            // the increment.
            byte CH_and_0x80 = (byte) (ch & element80);
            if (CH_and_0x80 != 0) {
                beginner++;
            }

            if (xor_15 != 0) {
                beginner = (short) (beginner ^ 0x1021);
            }
            // The & 0x7F stops the right shift of a signed byte from copying the sign bit, so 0x80
            // becomes 0x40 and not 0xC0.
            element80 = (byte) ((element80 >> 1) & 0x7F);
        }
        return beginner;
    }

    /**
     * Fixed 10-byte prefix that Build_ToSubOp_Cmds puts in front of every sub-frame.
     * RevdQuicklyInfo recognises acknowledgement payloads by its first four bytes and skips all
     * ten to reach the sub-code.
     */
    private Byte[] getMTbytes() {
        Byte[] bd = new Byte[10];
        bd[0] = (byte) 0x4D;
        bd[1] = (byte) 0x6F;
        bd[2] = (byte) 0x64;
        bd[3] = (byte) 0x75;
        bd[4] = (byte) 0x6C;
        bd[5] = bd[8] = (byte) 0x65;
        bd[6] = (byte) 0x74;
        bd[7] = 0x65;
        bd[8] = (byte) 0x63;
        bd[9] = (byte) 0x68;
        return bd;
    }


    /**
     * Table-driven CRC over message[offset, offset+length), starting from 0xFFFF. Each byte is fed
     * as its high nibble and then its low nibble. Each step shifts the register left four bits,
     * ORs in the nibble and XORs the table entry picked by the four bits pushed out of the top.
     * receiveMessage and CrcCheck apply it to the length byte through the last data byte, L+4
     * bytes for L data bytes.
     */
    private static short calcCrc(byte[] message, int offset, int length) {
        int crc = 0xffff;

        for (int i = offset; i < offset + length; i++) {
//如果输入的message是负数，即高位为1，则右移四位后高位补1，但补1不符合要求，所以&0xf方式处理
            crc = (((crc << 4) | ((message[i] >> 4) & 0xf)) ^ crcTable[crc >> 12]) & 0xffff;
            crc = (((crc << 4) | ((message[i] >> 0) & 0xf)) ^ crcTable[crc >> 12]) & 0xffff;
        }
        // Only the low 16 bits matter; callers compare the high and low bytes separately with the
        // frame's two CRC bytes.
        return (short) crc;
    }

    /**
     * Big-endian 16-bit value from exactly two bytes, e.g. {0x01, 0x80} gives 384. Any other
     * length throws. Because of the cast to short, values from 0x8000 up come back negative.
     */
    private short ReverseToShort(byte[] data) throws Exception {
        if (data.length != 2) {
            throw new Exception("ReverseToShort");
        }
        return (short) (((0xff & data[0]) << 8) | (0x00ff & data[1]));
    }

    /**
     * Big-endian value from one to four bytes, with no padding needed: the 3-byte {0x0D, 0xF7,
     * 0x32} gives 0x0DF732 = 915250. An empty array or one longer than four bytes throws.
     */
    private int ReverseToInt(byte[] data) throws Exception {
        if ((data.length > 4) || (data.length < 1)) {
            throw new Exception("ReverseToInt");
        }
        int rval = 0;
        for (int i = 0; i < data.length; i++) {
            int temp = 0xff & data[i];
            rval |= temp << (8 * (data.length - 1 - i));
        }
        return rval;
    }

    /**
     * Big-endian int from exactly four bytes; any other length throws.
     */
    private int BytesToInt(byte[] data) throws Exception {
        if (data.length != 4) {
            throw new Exception("BytesToInt");
        }
        return ((0xff & data[0]) << 24) | ((0xff & data[1]) << 16) | ((0xff & data[2]) << 8) | (0xff & data[3]);
    }

    /**
     * Big-endian int from the four bytes starting at offset. It throws unless all four lie inside
     * the array.
     */
    private int BytesToInt(byte[] data, int offset) throws Exception {
        if (data.length < offset + 4) {
            throw new Exception("BytesToInt");
        }
        return ((0xff & data[offset]) << 24) | ((0xff & data[offset + 1]) << 16) | ((0xff & data[offset + 2]) << 8) | (0xff & data[offset + 3]);
    }

    /**
     * Unboxes each element into a byte. Every element must be a Byte: another type makes the cast
     * throw ClassCastException and null throws NullPointerException.
     */
    public static byte[] CollectionTobyteArray(List list) {
        Iterator itor = list.iterator();
        int i = 0;
        byte backdata[] = new byte[list.size()];
        while (itor.hasNext()) {
            backdata[i++] = (byte) itor.next();
        }
        return backdata;
    }

    /**
     * Parses two hex digits per output byte and sizes the result as length/2, so a trailing odd
     * digit is dropped: "0A1" gives {0x0A}. A pair Integer.parseInt rejects, such as "G1", is
     * reported as Data Format error.
     */
    public final byte[] hexstr_Bytes(String hexStr) throws Exception {
        byte[] baKeyword = new byte[hexStr.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                throw (new Exception("Data Format error"));
            }
        }

        return (baKeyword);
    }

    /**
     * Upper-case hex with two digits per byte, adding a leading zero where Integer.toHexString
     * gives one digit: {0x0A, 0xFF} gives "0AFF".
     */
    public final String bytes_Hexstr(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Hex for bArray[st, st+len), formatted like the one-argument form. It returns an empty string
     * only when len exceeds the array length, so callers must also keep st+len inside the array.
     */
    public final String bytes_Hexstr(byte[] bArray, int st, int len) {
        if (len > bArray.length) {
            return "";
        }
        StringBuffer sb = new StringBuffer(len);
        String sTemp;
        for (int i = st; i < st + len; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }


    /**
     * Four big-endian bytes of i: 0x0001_0004 gives {0x00, 0x01, 0x00, 0x04}.
     */
    private byte[] IntToByteArray(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i
        };
    }

    /**
     * Work list shared by the parameter methods. ParamSet, ParamGet and their _oncemore forms
     * clear it and put exactly one entry before encoding. For writes the value is the setting as
     * text; for reads it is the number of consecutive addresses to fetch. When it holds several
     * entries, HashMap iteration order decides the order of the records.
     */
    private Map<ADDRESS, String> ParamList = new HashMap<ADDRESS, String>();

    /**
     * Encodes each ParamList entry as 6-byte records: a 2-byte big-endian address and a 4-byte
     * value. Some settings expand to several consecutive addresses. The whole stream is then cut
     * into 60-byte pieces of ten records each, with a shorter last piece. An empty map gives an
     * empty list. Non-numeric values make Integer.parseInt throw NumberFormatException, which
     * propagates to the caller.
     */
    private List<Byte[]> GetParamlistWriteBytes() throws Exception {
        List<Byte[]> Lbarr = new ArrayList<Byte[]>();


        List<Byte> lb = new ArrayList<Byte>();
        if (ParamList.size() > 0) {
            Set<Map.Entry<ADDRESS, String>> sas = ParamList.entrySet();
            Iterator<Map.Entry<ADDRESS, String>> ias = sas.iterator();
            while (ias.hasNext()) {
                ADDRESS AR = ias.next().getKey();
                String valuestr = ParamList.get(AR);

                // The entry's own address opens its first record in every case. SELECT_FILTER_DATA
                // relies on this and writes no address for its first four value bytes.
                lb.add((byte) ((AR.value() & 0xff00) >> 8));
                lb.add((byte) (AR.value() & 0xff));

                switch (AR) {
                    // Maps the four target choices onto two flags, bit 16 and bit 0: 0 becomes
                    // 0x00010000, 1 becomes 0x00010001, 2 becomes 0 and 3 becomes 1. Any other
                    // number is sent unchanged. SLBDataCmdReturn.GetValue reverses this mapping
                    // when reading.
                    case TARGET:
                        int valuei = Integer.parseInt(valuestr);
                        if (valuei == 0) {
                            valuei = 0x0001_0000;
                        } else if (valuei == 1) {
                            valuei = 0x0001_0001;
                        } else if (valuei == 2) {
                            valuei = 0x0000_0000;
                        } else if (valuei == 3) {
                            valuei = 0x0000_0001;
                        }
                        byte timebyte[] = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++) {
                            lb.add(timebyte[i]);
                        }
                        break;
                    // Writes exactly 50 records at addresses 0x0413 to 0x0444: one per listed
                    // frequency, then zero-filled records for the rest. The text is split on
                    // commas if it contains any comma, and otherwise on spaces.
                    case FREQUENCY:
                        char spi = ' ';
                        if (valuestr.contains(",")) {
                            spi = ',';
                        }
                        String temp[] = valuestr.split("" + spi);
                        valuei = Integer.parseInt(temp[0]);
                        timebyte = IntToByteArray(valuei);
                        // The top byte of the first value is replaced by 0xA5, leaving 24 bits for
                        // the number. "915250,915750" therefore sends A5 0D F7 32 at 0x0413 and A5
                        // 0D F9 26 at 0x0414, and the other 48 records carry zero. When reading,
                        // only records whose first byte is 0xA5 count.
                        timebyte[0] = (byte) 0xA5;
                        for (int i = 0; i < timebyte.length; i++) {
                            lb.add(timebyte[i]);
                        }

                        // i runs from 1 to 49, so values past the fiftieth are not sent. Missing
                        // positions stay 0 and get no 0xA5 marker, but the first value is marked
                        // even when it is 0.
                        for (int i = 1; i < 50; i++) {
                            lb.add((byte) (((AR.value() + i) & 0xff00) >> 8));
                            lb.add((byte) ((AR.value() + i) & 0xff));
                            valuei = 0;
                            if (i < temp.length) {
                                valuei = Integer.parseInt(temp[i]);
                            }

                            byte nextTimeByte[] = IntToByteArray(valuei);
                            if (valuei != 0) {
                                nextTimeByte[0] = (byte) 0xA5;
                            }
                            for (int j = 0; j < nextTimeByte.length; j++) {
                                lb.add(nextTimeByte[j]);
                            }
                        }

                        break;
                    // Plain settings: the decimal text becomes one 4-byte big-endian value, so
                    // "-1" is sent as FF FF FF FF.
                    case REGION:
                    case HIGH_RSSI:
                    case SESSION:
                    case SENDTIME:
                    case READ_BANK:
                    case READ_ADDRESS:
                    case READ_LENGTH:
                    case READ_PASSWORD:
                    case READ_MODE:
                    case SELECT_OPTION:
                    case SELECT_ADDRESS:
                    case SELECT_LENGTH:
                    case POWER:
                    case XBUPDA:
                    case RFU:
                    case RFU2:
                    case WORK_MODE:
                    case APP_SIGN:
                    case TIMEOUT:
                        valuei = Integer.parseInt(valuestr);
                        timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++) {
                            lb.add(timebyte[i]);
                        }
                        break;
                    // -1 is sent as 0; any other value gets bit 16 set, so 4 becomes 0x00010004.
                    // When reading, GetValue turns 0 back into -1 and otherwise keeps only the low
                    // byte.
                    case Q_VALUE:
                        valuei = Integer.parseInt(valuestr);
                        if (valuei == -1) {
                            valuei = 0;
                        } else {
                            valuei |= 0x0001_0000;
                        }
                        timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++) {
                            lb.add(timebyte[i]);
                        }
                        break;
                    // The header record at 0x0500 carries 0xA5A5 in its upper half and the text
                    // length in its lower half. That length is taken before the cut to 16
                    // characters, so a 20-character name reports 20 but sends 16.
                    case BLUE_NAME:
                        valuei = 0xa5a5_0000 | valuestr.length();
                        timebyte = IntToByteArray(valuei);
                        for (int i = 0; i < timebyte.length; i++) {
                            lb.add(timebyte[i]);
                        }

                        // At most 16 characters are sent, which fills at most four value records
                        // at 0x0501 to 0x0504.
                        if (valuestr.length() > 16) {
                            valuestr = valuestr.substring(0, 16);
                        }

                        // Pads the text to a multiple of four by repeating its own start. "ABCDE"
                        // gains "ABC" and becomes "ABCDEABC", and "ABCDEF" gains "AB". An empty
                        // name stays empty, so only the header record is sent.
                        while (valuestr.length() % 4 != 0) {
                            valuestr += valuestr.substring(0, Math.min(valuestr.length(), 4 - (valuestr.length() % 4)));
                        }

                        // Each group of four characters goes into one record, at 0x0501, 0x0502
                        // and so on. The hex round trip just yields the character's low 8 bits, so
                        // characters above 0xFF lose their upper bits.
                        int forc = valuestr.length() / 4;
                        for (int i = 0; i < forc; i++) {
                            lb.add((byte) (((AR.value() + i + 1) & 0xff00) >> 8));
                            lb.add((byte) ((AR.value() + i + 1) & 0xff));
                            for (int j = 0; j < 4; j++) {
                                char ch = valuestr.charAt(i * 4 + j);
                                // Converting English characters to hexadecimal
                                lb.add((byte) Integer.parseInt(Integer.toHexString((int) ch & 0xFF), 16));
                            }
                        }
                        break;
                    // The hex text is padded with '0' to a multiple of eight digits, so "ABCDE"
                    // becomes "ABCDE000", giving AB CD E0 00. Each four bytes fill one record at
                    // 0x0406, 0x0407 and so on, and odd text or non-hex digits make hexstr_Bytes
                    // throw.
                    case SELECT_FILTER_DATA:
                        if (valuestr.length() % 8 != 0) {
                            int l = 8 - (valuestr.length() % 8);
                            for (int i = 0; i < l; i++) {
                                valuestr += "0";
                            }
                        }

                        byte[] tempbyte = hexstr_Bytes(valuestr);
                        for (int i = 0; i < (tempbyte.length / 4); i++) {
                            // The first group reuses the address written before the switch; each
                            // later group adds its own address+i.
                            if (i != 0) {
                                lb.add((byte) (((AR.value() + i) & 0xff00) >> 8));
                                lb.add((byte) ((AR.value() + i) & 0xff));
                            }
                            lb.add(tempbyte[i * 4]);
                            lb.add(tempbyte[i * 4 + 1]);
                            lb.add(tempbyte[i * 4 + 2]);
                            lb.add(tempbyte[i * 4 + 3]);
                        }
                        break;
                }
            }
        }

        // The record stream is boxed into one array before splitting. Cutting at 60 keeps records
        // whole: the 300 bytes of a FREQUENCY write become five pieces, and an 18-byte name write
        // stays one piece.
        Byte[] by = new Byte[lb.size()];
        lb.toArray(by);

        int cc = by.length / 60;
        for (int i = 0; i < cc; i++) {
            Byte[] by2 = new Byte[60];
            System.arraycopy(by, i * 60, by2, 0, 60);
            Lbarr.add(by2);
        }
        if (by.length % 60 != 0) {
            int rest = by.length % 60;
            Byte[] by3 = new Byte[rest];
            System.arraycopy(by, by.length - rest, by3, 0, rest);
            Lbarr.add(by3);
        }

        return Lbarr;
    }

    /**
     * Reads one reply frame into m.data. The layout is 0xFF, length L, opcode, 2-byte status, L
     * data bytes and a 2-byte CRC, L+7 bytes in all. It finds the start byte, reads the rest by L,
     * checks CRC and opcode and turns error statuses into exceptions. On return readIndex is 5,
     * the first data byte, and writeIndex is L+5, just past the data.
     */
    private synchronized void receiveMessage(int timeout, Message_bt m, int opCode) throws ReaderException {

        boolean sofFound = false;
        long enterTime = System.currentTimeMillis();
        while (true) {
            // The timeout is only compared at the top of each pass. Each pass sleeps 20 ms and
            // then reads the 7 bytes that even an empty reply has.
            if ((System.currentTimeMillis() - enterTime) < timeout) {

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    comm.Comm_Read(m.data, 0, 7);
                } catch (CommunicationException e) {
                    throw new ReaderCommException(e.GetMessage());
                }

                byte sof = (byte) (m.data[0] & 0x00ff);
                // The start byte is already in place, so the 7 bytes hold header, length, opcode,
                // status and two more bytes.
                if (sof == HeaderCode) {
                    sofFound = true;

                    break;
                }
                // Otherwise it looks for 0xFF at positions 1 to 5, shifts it to the front and
                // reads just enough to refill 7 bytes. With 0xFF at 2, bytes 2-6 move to 0-4 and
                // two new bytes land at 5-6. Without a match the 7 bytes are dropped and the next
                // pass reads fresh ones.
                int i = 1;
                while (i < 6) {
                    if (m.data[i] == HeaderCode) {

                        int sofPosition = i;
                        sofFound = true;

                        System.arraycopy(m.data, sofPosition, m.data, 0, 7 - sofPosition);
                        try {
                            comm.Comm_Read(m.data, 7 - sofPosition, sofPosition);
                        } catch (CommunicationException e) {
                            throw new ReaderCommException(e.GetMessage());
                        }
                        break;
                    }
                    i++;
                }
                if (sofFound) {
                    break;
                }
            } else {
                break;
            }
        }

        // Reached only when the timeout runs out without a start byte; the link is cleared before
        // the exception is thrown.
        if (!sofFound) {
            comm.Comm_Clear();
            throw new ReaderCommException("No FF Found");
        }

        // The 7 bytes already read include the first two data bytes, or the CRC when L is 0. The
        // remaining L bytes therefore go at index 7 and end at L+6, e.g. L = 2 puts the CRC at
        // 7-8.
        int len = m.data[1] & 0x00ff;
        if (len != 0) {

            try {
                comm.Comm_Read(m.data, 7, len);
            } catch (CommunicationException e) {
                throw new ReaderCommException(e.GetMessage());
            }
        }

        // The CRC covers L+4 bytes from index 1 (length, opcode, status and data). It is compared
        // with the bytes at L+5 and L+6, high byte first.
        int crc = calcCrc(m.data, 1, len + 4);
        if (((byte) (m.data[len + 5] & 0x00ff)) != ((byte) ((crc >> 8) & 0x00ff))
                || ((byte) (m.data[len + 6] & 0x00ff)) != ((byte) (crc & 0x00ff))) {
            throw new ReaderCommException(String.format("Reader failed crc check.  Message crc %x %x data crc %x %x",
                    m.data[len + 5],
                    m.data[len + 6],
                    (crc >> 8) & 0x00ff,
                    crc & 0x00ff));
        }

        // The reply opcode must equal the command's, and 0x2F is also accepted. Any other value is
        // reported as an external reset.
        if (m.data[2] != ((byte) opCode)
                && (m.data[2] != (byte) 0x2F)) {
            throw new ReaderCommException(String.format("Device was reset externally.  Response opcode (%02x) did not match command (%02x)",
                    m.data[2], opCode));
        }
        // A status of 0x7Fxx is a device assertion. The 32-bit number at index 5 and the text from
        // index 9 to the data end go into the ReaderFatalException message as text:number. Every
        // other nonzero status becomes ReaderCodeException, so a normal return always means status
        // 0.
        m.writeIndex = (m.data[1] & 0x00ff) + 5;
        int status = m.getu16at(3);
        if ((status & 0x7F00) == 0x7F00) {
            int line_num = m.getu32at(5);
            throw new ReaderFatalException(String.format("Reader assert 0x%x at %s:%d", status,
                    new String(m.data, 9, (m.writeIndex - 9)), line_num));
        }
        if (status != 0) {
            throw new ReaderCodeException(status);
        }
        m.readIndex = 5;
    }

    /**
     * Loads ParamList with read counts: 17 single settings, 8 SELECT_FILTER_DATA addresses and 50
     * FREQUENCY addresses, 75 in all. GetParamlistReadBytes turns these into 150 bytes, cut into
     * pieces of 60, 60 and 30. BLUE_NAME, READ_MODE, XBUPDA, RFU and RFU2 are not included.
     */
    private void AddAllADDRESS() {

        ParamList.clear();

        ParamList.put(ADDRESS.APP_SIGN, "1");
        ParamList.put(ADDRESS.WORK_MODE, "1");
        ParamList.put(ADDRESS.TIMEOUT, "1");
        ParamList.put(ADDRESS.SELECT_OPTION, "1");
        ParamList.put(ADDRESS.SELECT_ADDRESS, "1");
        ParamList.put(ADDRESS.SELECT_LENGTH, "1");
        ParamList.put(ADDRESS.SELECT_FILTER_DATA, "8");
        ParamList.put(ADDRESS.POWER, "1");
        ParamList.put(ADDRESS.REGION, "1");
        ParamList.put(ADDRESS.FREQUENCY, "50");
        ParamList.put(ADDRESS.HIGH_RSSI, "1");
        ParamList.put(ADDRESS.SESSION, "1");
        ParamList.put(ADDRESS.TARGET, "1");
        ParamList.put(ADDRESS.SENDTIME, "1");
        ParamList.put(ADDRESS.Q_VALUE, "1");
        ParamList.put(ADDRESS.READ_BANK, "1");
        ParamList.put(ADDRESS.READ_ADDRESS, "1");
        ParamList.put(ADDRESS.READ_LENGTH, "1");
        ParamList.put(ADDRESS.READ_PASSWORD, "1");
    }

    /**
     * Read-side twin of GetParamlistWriteBytes that lists only 2-byte addresses. It gives one
     * address for a single setting and count consecutive addresses for FREQUENCY, BLUE_NAME and
     * SELECT_FILTER_DATA. The list is cut into 60-byte pieces of 30 addresses each. FREQUENCY with
     * count 50 gives 100 bytes, sent as pieces of 60 and 40.
     */
    private List<Byte[]> GetParamlistReadBytes() throws Exception {
        List<Byte[]> Lbarr = new ArrayList<Byte[]>();

        List<Byte> lb = new ArrayList<Byte>();
        if (ParamList.size() > 0) {
            Set<Map.Entry<ADDRESS, String>> sas = ParamList.entrySet();
            Iterator<Map.Entry<ADDRESS, String>> ias = sas.iterator();
            while (ias.hasNext()) {
                ADDRESS AR = ias.next().getKey();
                // The map value is parsed for every entry, though only the three multi-address
                // cases use it. Non-numeric text throws NumberFormatException.
                int count = Integer.parseInt(ParamList.get(AR));
                switch (AR) {

                    case APP_SIGN:
                    case REGION:
                    case HIGH_RSSI:
                    case SESSION:
                    case TARGET:
                    case SENDTIME:
                    case Q_VALUE:
                    case READ_BANK:
                    case READ_ADDRESS:
                    case READ_LENGTH:
                    case READ_PASSWORD:
                    case READ_MODE:
                    case SELECT_OPTION:
                    case SELECT_ADDRESS:
                    case SELECT_LENGTH:
                    case POWER:
                    case XBUPDA:
                    case RFU:
                    case RFU2:
                    case WORK_MODE:
                    case TIMEOUT:
                        lb.add((byte) ((AR.value() & 0xff00) >> 8));
                        lb.add((byte) (AR.value() & 0xff));
                        break;
                    case FREQUENCY:
                        for (int i = 0; i < count; i++) {
                            lb.add((byte) (((ADDRESS.FREQUENCY.value() + i) & 0xff00) >> 8));
                            lb.add((byte) ((ADDRESS.FREQUENCY.value() + i) & 0xff));
                        }
                        break;
                    case BLUE_NAME:
                        for (int i = 0; i < count; i++) {
                            lb.add((byte) (((ADDRESS.BLUE_NAME.value() + i) & 0xff00) >> 8));
                            lb.add((byte) ((ADDRESS.BLUE_NAME.value() + i) & 0xff));
                        }
                        break;
                    case SELECT_FILTER_DATA:
                        for (int i = 0; i < count; i++) {
                            lb.add((byte) (((ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xff00) >> 8));
                            lb.add((byte) ((ADDRESS.SELECT_FILTER_DATA.value() + i) & 0xff));
                        }
                        break;

                }
            }
        }

        Byte[] by = new Byte[lb.size()];
        lb.toArray(by);

        int cc = by.length / 60;
        for (int i = 0; i < cc; i++) {
            Byte[] by2 = new Byte[60];
            System.arraycopy(by, i * 60, by2, 0, 60);
            Lbarr.add(by2);
        }
        if (by.length % 60 != 0) {
            int rest = by.length % 60;
            Byte[] by3 = new Byte[rest];
            System.arraycopy(by, by.length - rest, by3, 0, rest);
            Lbarr.add(by3);
        }
        return Lbarr;
    }

    /**
     * Sub-frame layout: the 10-byte prefix, Rcc as two big-endian bytes, the data, a byte sum and
     * 0xBB. Only the low 16 bits of Rcc are used. Rcc 0xAA03 with data {0x04, 0x00} ends in B1 BB,
     * since 0xAA+0x03+0x04+0x00 = 0xB1.
     */
    private Byte[] Build_ToSubOp_Cmds(int Rcc, Byte[] data) {
        List<Byte> lb = new ArrayList<Byte>();
        List<Byte> rlb = new ArrayList<Byte>();

        lb.add((byte) (((Rcc & 0xff00) >> 8)));
        lb.add((byte) (Rcc & 0xff));
        lb.addAll(Arrays.asList(data));


        Byte[] by = new Byte[lb.size()];
        lb.toArray(by);
        // At this point by holds only the two Rcc bytes and the data, which is exactly what the
        // sum must cover. The prefix is added afterwards.
        lb.add(GetSubcrc(by));
        lb.add(Subendcode);

        by = getMTbytes();
        rlb.addAll(Arrays.asList(by));
        rlb.addAll(lb);

        by = new Byte[rlb.size()];
        rlb.toArray(by);

        return by;
    }

    /**
     * Outer frame: 0xFF, data.length as one byte, the low byte of Rcc, the data, then the calcCRC
     * result high byte first, data.length+5 bytes in all. The length byte keeps only the low 8
     * bits of data.length.
     */
    private byte[] Build_ToOp_Cmds(int Rcc, Byte[] data) {
        byte[] slcmd = new byte[data.length + 5];
        slcmd[0] = HeaderCode;
        slcmd[1] = (byte) data.length;
        slcmd[2] = (byte) Rcc;
        for (int i = 0; i < data.length; i++) {
            slcmd[i + 3] = data[i];
        }
        byte[] crc = calcCRC(slcmd);
        slcmd[slcmd.length - 2] = crc[0];
        slcmd[slcmd.length - 1] = crc[1];

        return slcmd;
    }

    /**
     * Frames an arbitrary opcode and payload through Build_ToOp_Cmds.
     */
    public byte[] Build_CustomCmds(int Rcc, Byte[] data) {
        return Build_ToOp_Cmds(Rcc, data);
    }

    /**
     * Builds an arbitrary sub-frame through Build_ToSubOp_Cmds; the result still needs an outer
     * frame before sending.
     */
    public Byte[] Build_CustomSubCmds(int Rcc, Byte[] data) {
        return Build_ToSubOp_Cmds(Rcc, data);
    }

    /**
     * Frame with no payload: 0xFF, 0, the opcode and a CRC over the length and opcode bytes only.
     */
    private byte[] Build_ToOp_Cmds(int Rcc) {
        byte[] slcmd = new byte[5];
        slcmd[0] = HeaderCode;
        slcmd[1] = 0x00;
        slcmd[2] = (byte) Rcc;
        byte[] crc = calcCRC(slcmd);
        slcmd[slcmd.length - 2] = crc[0];
        slcmd[slcmd.length - 1] = crc[1];

        return slcmd;
    }

    /**
     * Bytes per WRITEFLASH chunk in both firmware loaders. A chunk's payload adds 6 bytes (flag,
     * address and word count), so 128 gives 134. The value must stay a multiple of 4 and at most
     * 249 for the payload length to fit the frame's single length byte.
     */
    private int opbytecount = 0x80;

    /**
     * true writes APP_SIGN as 0. false reads APP_SIGN and writes back only the low 16 bits of its
     * 4-byte value (reply bytes 16 and 17), clearing the upper half: a stored 0x12340007 is
     * rewritten as 7. Every exception, link failures included, is reported as false.
     */
    public boolean ResetSettings(boolean bl) {
        try {
            if (bl) {
                return ParamSet(ADDRESS.APP_SIGN, "0");
            } else {
                SLBDataCmdReturn sdcr = ParamGet(ADDRESS.APP_SIGN);
                if (sdcr.Status() == 0) {
                    byte[] data = sdcr.Data();
                    byte[] sign = new byte[]{0, 0, data[16], data[17]};
                    int i = BytesToInt(sign);
                    return ParamSet(ADDRESS.APP_SIGN, String.format("%d", i));
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    // the opcode that carries the vendor sub-commands, and the sub-code of the persistent settings
    private final byte Subcmd_opcode = (byte) 0xAA;
    private final short Settings_subcode = (short) 0xAA40;

    /**
     * Encodes one setting with GetParamlistWriteBytes and sends each piece as an OEM_WRITE
     * sub-frame inside an SLRMO_OP frame, waiting for each reply in turn. A FREQUENCY write
     * therefore takes five round trips. A failure stops the loop, and pieces already sent stay
     * written. ParamList is overwritten.
     */
    public boolean ParamSet(ADDRESS addr, String str) throws Exception {

        ParamList.clear();
        ParamList.put(addr, str);
        List<Byte[]> data = GetParamlistWriteBytes();


        // Pieces go out strictly in order, one exchange each, with no retries.
        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));

            byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            SLBDataCmdReturn rdcr = OptoBth(dad);
            if (rdcr.Status() == 0) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * One request/reply exchange. It writes the frame, then waits up to 3000 ms for a reply whose
     * opcode matches dad[2], and copies that reply into a new SLBDataCmdReturn. Device errors
     * arrive as exceptions from receiveMessage rather than as a nonzero Status().
     */
    private SLBDataCmdReturn OptoBth(byte[] dad) throws CommunicationException, ReaderException {
        SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        receiveMessage(3000, mes, (dad[2] & 0x00FF));
        sdcr.GetData(mes.data);
        return sdcr;
    }

    /**
     * Same exchange with a caller-chosen reply timeout in milliseconds; ReadTagLED__ uses it for
     * long operations.
     */
    private SLBDataCmdReturn OptoBth(byte[] dad, int waittms) throws CommunicationException, ReaderException {
        SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        receiveMessage(waittms, mes, (dad[2] & 0x00FF));
        sdcr.GetData(mes.data);
        return sdcr;
    }

    /**
     * Same 3000 ms exchange, but it fills whatever DataCmdReturn_inf the caller supplies and
     * returns that object.
     */
    protected DataCmdReturn_inf OptoBth_Comm(DataCmdReturn_inf sdcr, byte[] dad) throws CommunicationException, ReaderException {
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        receiveMessage(3000, mes, (dad[2] & 0x00FF));
        sdcr.GetData(mes.data);
        return sdcr;
    }

    /**
     * Reads one setting. It puts the number of addresses the setting spans into ParamList (50 for
     * FREQUENCY, 8 for SELECT_FILTER_DATA, 5 for BLUE_NAME, 1 otherwise) and sends each address
     * piece as OEM_READ. The first reply becomes the result and AddData appends later ones. The
     * merged data is then one 12-byte head followed by every 6-byte record in order, ready for
     * SLBDataCmdReturn.GetValue.
     */
    public SLBDataCmdReturn ParamGet(ADDRESS addr) throws Exception {
        ParamList.clear();
        if (addr == ADDRESS.FREQUENCY) {
            ParamList.put(addr, "50");
        } else if (addr == ADDRESS.SELECT_FILTER_DATA) {
            ParamList.put(addr, "8");
        } else if (addr == ADDRESS.BLUE_NAME) {
            ParamList.put(addr, "5");
        } else {
            ParamList.put(addr, "1");
        }

        SLBDataCmdReturn rerdcr = new SLBDataCmdReturn();
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        List<Byte[]> data = GetParamlistReadBytes();
        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));

            byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            rdcr = OptoBth(dad);
            // The first reply object is kept as the accumulator, so the returned object is that
            // same first reply with later records appended.
            if (i == 0) {
                rerdcr = rdcr;
            } else {
                rerdcr.AddData(rdcr.Data());
            }
            // A failed piece returns that piece's reply on its own, and whatever was merged so far
            // is dropped.
            if (rdcr.Status() != 0) {
                return rdcr;
            }
        }
        return rerdcr;
    }

    /**
     * ParamSet with SetOnceMoreInterval(64, 0) applied before every piece is sent.
     */
    public boolean ParamSet_oncemore(ADDRESS addr, String str) throws Exception {

        ParamList.clear();
        ParamList.put(addr, str);
        List<Byte[]> data = GetParamlistWriteBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));

            byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            SetOnceMoreInterval(64, 0);

            SLBDataCmdReturn rdcr = OptoBth(dad);
            if (rdcr.Status() == 0) {

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * ParamGet with SetOnceMoreInterval(64, 0) applied before each piece.
     */
    public SLBDataCmdReturn ParamGet_oncemore(ADDRESS addr) throws Exception {
        ParamList.clear();
        if (addr == ADDRESS.FREQUENCY) {
            ParamList.put(addr, "50");
        } else if (addr == ADDRESS.SELECT_FILTER_DATA) {
            ParamList.put(addr, "8");
        } else if (addr == ADDRESS.BLUE_NAME) {
            ParamList.put(addr, "5");
        } else {
            ParamList.put(addr, "1");
        }

        SLBDataCmdReturn rerdcr = new SLBDataCmdReturn();
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        List<Byte[]> data = GetParamlistReadBytes();
        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));

            byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            SetOnceMoreInterval(64, 0);
            rdcr = OptoBth(dad);

            if (i == 0) {
                rerdcr = rdcr;
            } else {
                rerdcr.AddData(rdcr.Data());
            }
            if (rdcr.Status() != 0) {
                return rdcr;
            }
        }
        // For one piece it returns that reply, for several the merged one. Since the merged object
        // is the first reply, both branches yield the same data when every piece succeeds.
        if (data.size() > 1) {
            return rerdcr;
        } else {
            return rdcr;
        }
    }

    /**
     * Stores the pair in the oncemore and interval fields.
     */
    public void SetOnceMoreInterval(int i, int v) {
        oncemore = i;
        interval = v;
    }

    /**
     * Puts ival's four bytes in big-endian order into an array and wraps that array with
     * Arrays.asList.
     */
    public List iToL(int ival) {
        byte[] barr = new byte[]{(byte) (ival >> 24), (byte) (ival >> 16), (byte) (ival >> 8), (byte) ival
        };

        return Arrays.asList(barr);
    }

    /**
     * Same for the two big-endian bytes of sval.
     */
    public List sToL(short sval) {
        byte[] barr = new byte[]{(byte) ((sval & 0xff00) >> 8), (byte) (sval & 0xff)};

        return Arrays.asList(barr);
    }

    /**
     * null gives an empty list instead of an exception.
     */
    public List arryToL(byte byval[]) {
        if (byval == null) {
            return new ArrayList<Byte>();
        }

        return Arrays.asList(byval);
    }

    /**
     * Unboxes the list into a new array; null gives an empty array.
     */
    public byte[] Ltobytes(List<Byte> LBval) {
        if (LBval == null) {
            return new byte[0];
        }

        byte reb[] = new byte[LBval.size()];
        for (int i = 0; i < reb.length; i++) {
            reb[i] = LBval.get(i);
        }
        return reb;
    }

    /**
     * Flashes a firmware file. It sends BOOTLOADER first, then writes the file in 128-byte
     * WRITEFLASH chunks to consecutive addresses and reports progress as a Float fraction after
     * each chunk. It then sends CHECKFIRMWARE with per-position byte sums of the whole file and,
     * after 5 s, CarrytoProgram. The file is opened twice: once to stream it and once to read it
     * whole for the check. On every error path the stream is closed before the exception is
     * rethrown.
     */
    public void FirmwareLoad_slrmodule(String filename, EventSourceObject eobject, HardWareDetector.Module_Type mtp) throws Exception {
        SLBDataCmdReturn rdcr;

        int wtotlen;
        File fl = new File(filename);
        InputStream fwr = new FileInputStream(fl);

        rdcr = new SLBDataCmdReturn();
        try {
            byte[] bdata = Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
            rdcr = OptoBth(bdata);
            if (rdcr.Status() != 0) {
                fwr.close();
                throw new Exception("");
            }
        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }

        try {
            // available() on a freshly opened FileInputStream is taken as the file size. It sizes
            // both the chunk loop and the checksum buffer.
            wtotlen = fwr.available();
        } catch (IOException e) {
            throw e;
        }

        byte[] filedata = new byte[wtotlen];

        int written = 0;
        float val;
        int rest = wtotlen;

        int address = 0;
        int vaddress;
        // The flash base address depends on the module: 0x08003000 for SLR5300 and 0x00104000 for
        // every other type.
        if (mtp == HardWareDetector.Module_Type.MODOULE_SLR5300) {
            address = 0x0800_3000;
        } else {
            address = 0x0010_4000;
        }
        vaddress = address;

        while (rest > 0) {
            try {
                byte[] wdata = null;
                byte f;
                // Full chunks carry flag 0, except that exactly 128 remaining bytes are the last
                // chunk and get 0xFF. A shorter tail is always last and must be a whole number of
                // 4-byte words or the load aborts. A 300-byte file goes out as 128, 128 and a
                // final 44.
                if (rest >= opbytecount) {
                    wdata = new byte[opbytecount];
                    fwr.read(wdata, 0, opbytecount);
                    f = 0;
                    written = opbytecount;
                    if (rest == opbytecount) {
                        f = (byte) 0xFF;
                    }
                } else {
                    wdata = new byte[rest];
                    fwr.read(wdata, 0, rest);
                    if ((wdata.length % 4) != 0) {

                        throw new Exception("");
                    }
                    f = (byte) 0xFF;
                    written = rest;
                }

                SLBthWriteFlashSendData rwfsd = new SLBthWriteFlashSendData(f, vaddress, wdata);
                byte[] bdata = Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(), rwfsd.To_CmdData());
                rdcr = OptoBth(bdata);

                if (rdcr.Status() != 0) {
                    throw new Exception("" + rdcr.Status());
                }
            } catch (Exception ex) {
                fwr.close();
                throw ex;
            }

            // Progress is bytes sent divided by file size: for 300 bytes, 128/300 = 0.427, 256/300
            // = 0.853, then 1.0.
            rest = rest - written;
            vaddress += written;
            val = (float) (1.0 * (vaddress - address) / wtotlen);

            try {
                eobject.notifies(new DataEvent(Float.valueOf(val)));
            } catch (Exception ex) {
                fwr.close();
                throw ex;
            }
        }

        fwr.close();

        // Second pass over the file gathers all bytes at once for the checksum; the streaming pass
        // above has already consumed the first stream.
        InputStream fwr1 = new FileInputStream(fl);

        fwr1.read(filedata, 0, wtotlen);
        fwr1.close();
        // The check carries the base address, the word count and four byte-position sums. The
        // restart command goes out only after this check succeeds.
        SLBCheckFlashSendData rcfsd = new SLBCheckFlashSendData(address, filedata);
        byte[] bdata = Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());
        rdcr = OptoBth(bdata);
        if (rdcr.Status() != 0) {
            throw new Exception("");
        } else {
            // A 5 s pause separates the successful check from the command that leaves the loader.
            // The success event follows as soon as that exchange returns.
            Thread.sleep(5000);
            bdata = Build_ToOp_Cmds(SLBCmdCodeE.CarrytoProgram.value());
            rdcr = OptoBth(bdata);
            eobject.notifies(new DataEvent("Update finish:successful"));
        }
    }

    /**
     * Same flashing sequence with a fixed base address of 0x08003000, and three differences.
     * APP_SIGN is written as 0 before BOOTLOADER, a 500 ms pause comes before the first chunk, and
     * the closing command is BOOLOADORAPP instead of CarrytoProgram. The file size is taken before
     * the module is switched.
     */
    public void FirmwareLoad_5104(String filename, EventSourceObject eobject) throws Exception {

        SLBDataCmdReturn rdcr;

        int wtotlen;

        File fl = new File(filename);

        InputStream fwr = new FileInputStream(fl);
        try {
            wtotlen = fwr.available();
        } catch (IOException e) {
            throw e;
        }

        byte[] filedata = new byte[wtotlen];

        int written = 0;
        float val;
        int rest = wtotlen;
        int address = 0x0800_3000;
        int vaddress;
        vaddress = address;
        rdcr = new SLBDataCmdReturn();

        try {
            // Only an exception from this write stops the load; its boolean result does not.
            ParamSet(ADDRESS.APP_SIGN, "0");
            byte[] bdata = Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
            rdcr = OptoBth(bdata);
            if (rdcr.Status() != 0) {
                fwr.close();
                throw new Exception("");
            }
        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }

        // Pause between the loader switch and the first flash write.
        Thread.sleep(500);

        while (rest > 0) {
            try {
                byte[] wdata = null;
                byte f;
                if (rest >= opbytecount) {
                    wdata = new byte[opbytecount];
                    fwr.read(wdata, 0, opbytecount);
                    f = 0;
                    written = opbytecount;
                    if (rest == opbytecount) {
                        f = (byte) 0xFF;
                    }
                } else {
                    wdata = new byte[rest];
                    fwr.read(wdata, 0, rest);
                    if ((wdata.length % 4) != 0) {
                        throw new Exception("");
                    }
                    f = (byte) 0xFF;
                    written = rest;
                }

                SLBthWriteFlashSendData rwfsd = new SLBthWriteFlashSendData(f, vaddress, wdata);
                byte[] bdata = Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(), rwfsd.To_CmdData());
                rdcr = OptoBth(bdata);

                if (rdcr.Status() != 0) {
                    throw new Exception("" + rdcr.Status());
                }
            } catch (Exception ex) {
                fwr.close();
                throw ex;
            }

            rest = rest - written;
            vaddress += written;
            val = (float) (1.0 * (vaddress - address) / wtotlen);

            try {
                eobject.notifies(new DataEvent(Float.valueOf(val)));
            } catch (Exception ex) {
                fwr.close();
                throw ex;
            }
        }

        fwr.close();

        InputStream fwr1 = new FileInputStream(fl);
        fwr1.read(filedata, 0, wtotlen);
        fwr1.close();

        SLBCheckFlashSendData rcfsd = new SLBCheckFlashSendData(address, filedata);
        byte[] bdata = Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());
        rdcr = OptoBth(bdata);
        if (rdcr.Status() != 0) {
            throw new Exception("");
        } else {
            Thread.sleep(5000);
            bdata = Build_ToOp_Cmds(SLBCmdCodeE.BOOLOADORAPP.value());
            rdcr = OptoBth(bdata);
            eobject.notifies(new DataEvent("Update finish:successful"));
        }
    }

    /**
     * Sends the QuicklyStop sub-command with no data. With isthreadrev false it waits for the
     * reply like any command. With true it only writes the frame and reads no reply here.
     */
    public void AsyncStopReading__(boolean isthreadrev) throws ReaderException {

        Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyStop.value(), new Byte[0]);

        byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

        try {
            SLBDataCmdReturn rdcr = null;
            try {
                // The reply check below applies only when the reply was actually read.
                if (!isthreadrev) {
                    rdcr = OptoBth(dad);
                } else {
                    comm.Comm_Write(dad, 0, dad.length);
                }
            } catch (CommunicationException e) {
                throw new ReaderException(e.GetMessage());
            }
            if (!isthreadrev && (rdcr != null)) {
                if (rdcr.Status() != 0) {
                    throw new ReaderException(String.format("ErrorCode:%x(16) %d(10)", rdcr.status, rdcr.status));
                }
            }
        } finally {
            // Runs even when sending fails, so the flag never blocks a later AsyncStartReading__.
            m_IsAsyncReading = false;
        }
    }

    /**
     * Starts continuous reading with a QuicklyRead sub-frame. Its data are metadataflag, option
     * and searchflag (the two shorts big-endian), then the access password, filter and
     * embedded-data bytes as given. The method only writes the frame; the replies arrive as a
     * stream that RevdQuicklyInfo parses. All three lists must be non-null, since addAll rejects
     * null.
     */
    public void AsyncStartReading__(short metadataflag, byte option, short searchflag, List<Byte> accpwd, List<Byte> filterdata, List<Byte> emddata) throws ReaderException {
        if (m_IsAsyncReading) {
            throw new ReaderException("MT_OP_EXECING");
        }
        List<Byte> ldata = new ArrayList<Byte>();
        ldata.add((byte) ((metadataflag & 0xff00) >> 8));
        ldata.add((byte) (metadataflag & 0xff));
        ldata.add(option);
        ldata.add((byte) ((searchflag & 0xff00) >> 8));
        ldata.add((byte) (searchflag & 0xff));
        ldata.addAll(accpwd);
        ldata.addAll(filterdata);
        ldata.addAll(emddata);

        Byte[] data = new Byte[ldata.size()];
        ldata.toArray(data);

        Byte[] subdata2 = Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyRead.value(), data);
        byte[] dad = Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

        try {
            comm.Comm_Write(dad, 0, dad.length);
        } catch (CommunicationException e) {
            throw new ReaderException(e.GetMessage());
        }
        // Set only after the write succeeds, so a failed start leaves the flag clear.
        m_IsAsyncReading = true;
    }

    /**
     * Decodes the reply data of the Set_/Get_ settings commands. The item code is read at offset
     * 12 and values start at offset 14. For several items, 0x5A at offset 14 marks default
     * settings. It returns null for RESET and READYUPDATE and whenever a case's own checks fail.
     */
    protected Object GetValue(byte[] data) {
        SubCmdCodeE AR = SubCmdCodeE.valueOf(data[12] & 0xFF);
        int p = 14;
        switch (AR) {
            // true only when the 4-byte big-endian value equals defval exactly; any other value,
            // including 0, is false.
            case RUNTOAPP:
                int val = ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16) | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
                if (val == defval) {
                    return Boolean.valueOf(true);

                } else {
                    return Boolean.valueOf(false);
                }
            case BAUDRATE:
                val = ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16) | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
                return Integer.valueOf(val);
            // Antenna table. Each entry is a 1-byte id followed by three big-endian 16-bit values,
            // 7 bytes in all. The number of bytes from offset 14 to the end selects one of the
            // layouts below.
            case ANTNPOWER: {
                short[] vals;
                // 0x5A in the first byte means defaults and gives an empty array.
                if (data[p] == 0x5A) {
                    vals = new short[]{};
                } else if (data.length - p >= 24 && data.length - p < 60) {
                    vals = new short[17];
                    int n = 0;
                    int pos = p;
                    vals[n++] = data[pos++];
                    do {
                        vals[n++] = data[pos++];
                        vals[n++] = (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
                        vals[n++] = (short) (((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
                        vals[n++] = (short) (((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff));
                        pos += 6;
                        // swap the values of the second and third antenna entries
                        if (n == 13) {
                            // Set_Ant_Power_Time sends a four-entry list with ids in the order 1,
                            // 3, 2, 4. This block exchanges the three 16-bit values of the second
                            // and third entries, while their id slots 5 and 9 keep their order.
                            short temp = vals[6];
                            vals[6] = vals[10];
                            vals[10] = temp;
                            temp = vals[7];
                            vals[7] = vals[11];
                            vals[11] = temp;
                            temp = vals[8];
                            vals[8] = vals[12];
                            vals[12] = temp;
                        }
                    } while (pos < data.length);
                } else if (data.length - p >= 60 && data.length - p < 100) {
                    vals = new short[36];
                    int n = 0;
                    int pos = p;
                    vals[n++] = data[pos++];
                    vals[n++] = data[pos++];
                    vals[n++] = data[pos++];
                    vals[n++] = data[pos++];
                    do {
                        vals[n++] = data[pos++];
                        vals[n++] = (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
                        vals[n++] = (short) (((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
                        vals[n++] = (short) (((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff));
                        pos += 6;
                    } while (pos < data.length);
                } else if (data.length - p >= 116) {
                    vals = new short[68];
                    int n = 0;
                    int pos = p;
                    vals[n++] = data[pos++];
                    vals[n++] = data[pos++];
                    vals[n++] = data[pos++];
                    vals[n++] = data[pos++];
                    do {
                        vals[n++] = data[pos++];
                        vals[n++] = (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
                        vals[n++] = (short) (((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
                        vals[n++] = (short) (((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff));
                        pos += 6;
                    } while (pos < data.length);
                } else {
                    // Any other length (under 24, or 100 to 115) gives a single entry read from
                    // offset 17.
                    vals = new short[4];
                    p += 3;
                    vals[0] = data[p];
                    vals[1] = (short) (((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff));
                    vals[2] = (short) (((data[p + 3] & 0xff) << 8) | (data[p + 4] & 0xff));
                    vals[3] = (short) (((data[p + 5] & 0xff) << 8) | (data[p + 6] & 0xff));
                }
                return vals;
            }
            // 0x5A gives 0x5A. A first byte of 1 gives the signed byte at offset 16. Anything else
            // leaves the switch and returns null.
            case READERCONFIG:
                if ((data[p] & 0xFF) == 0x5A) {
                    return Integer.valueOf(0x5A);
                }
                if (data[p] == 1) {
                    return Integer.valueOf(data[p + 2]);
                }
                break;
            // 0x5A gives 0x5A. A first byte of 1 gives the 4-byte value at offsets 15 to 18, the
            // single-value form that Get_Frenqency_time asks for. Otherwise every 4 bytes from
            // offset 14 to the end become one int, so that span must be a multiple of four.
            case FRENQENCY:
                if ((data[p] & 0xFF) == 0x5A) {
                    return Integer.valueOf(0x5A);
                }

                if (data[p] == 1) {

                    val = ((data[p + 1] & 0xFF) << 24) | ((data[p + 2] & 0xFF) << 16) | ((data[p + 3] & 0xFF) << 8) | (data[p + 4] & 0xFF);
                    return Integer.valueOf(val);
                } else {
                    List<Integer> li = new ArrayList<Integer>();
                    for (int n = p; n < data.length; ) {

                        val = ((data[n + 0] & 0xFF) << 24) | ((data[n + 1] & 0xFF) << 16) | ((data[n + 2] & 0xFF) << 8) | (data[n + 3] & 0xFF);
                        li.add(val);
                        n = n + 4;
                    }
                    int its[] = new int[li.size()];
                    for (int n = 0; n < li.size(); n++) {
                        its[n] = li.get(n);
                    }
                    return its;
                }
            // Region byte to RegionE: 0x01 and 0x5A give NA, 0x03 Korea, 0x04 IN, 0x05 Unknown,
            // 0x06 China, 0x08 Europe3, 0x0A China2 and anything else OPEN. The default marker
            // therefore reads back as NA.
            case REGION:
                Region.RegionE mtr = Region.RegionE.OPEN;
                if (data[p] == 0x01) {
                    mtr = Region.RegionE.NA;
                } else if (data[p] == 0x06) {
                    mtr = Region.RegionE.China;
                } else if (data[p] == 0x08) {
                    mtr = Region.RegionE.Europe3;
                } else if (data[p] == 0x0A) {
                    mtr = Region.RegionE.China2;
                } else if (data[p] == 0x5A) {
                    mtr = Region.RegionE.NA;
                } else if (data[p] == 0x03) {
                    mtr = Region.RegionE.Korea;
                } else if (data[p] == 0x05) {
                    mtr = Region.RegionE.Unknown;
                } else if (data[p] == 0x04) {
                    mtr = Region.RegionE.IN;
                } else {
                    mtr = Region.RegionE.OPEN;
                }
                return mtr;
            // 0x5A gives 0x5A. Otherwise the first byte must be 5 or the result is null, and the
            // next byte names the parameter.
            case PROTOCOL:
                if ((data[p] & 0xFF) == 0x5A) {
                    return Integer.valueOf(0x5A);
                }
                if (data[p] != 5) {
                    break;
                }
                // Target and Q undo the encodings in Set_ProtocolConfig. Target flags (nonzero, 0)
                // give 0, (nonzero, nonzero) 1, (0, 0) 2 and (0, nonzero) 3. Q with flag 0 gives
                // -1, otherwise the following byte unsigned.
                switch (Param_Protocol.valueOf(data[p + 1])) {
                    case Gen2_Session:
                        return Integer.valueOf(data[p + 2]);
                    case Gen2_Target:
                        if (data[p + 2] == 0) {
                            if (data[p + 3] == 0) {
                                return Integer.valueOf(2);
                            } else {
                                return Integer.valueOf(3);
                            }
                        } else {
                            if (data[p + 3] == 0) {
                                return Integer.valueOf(0);
                            } else {
                                return Integer.valueOf(1);
                            }
                        }
                    case Gen2_M:
                        return Integer.valueOf(data[p + 2] & 0xff);
                    case Gen2_Q:
                        if (data[p + 2] == 0) {
                            return Integer.valueOf(-1);
                        } else {
                            return Integer.valueOf(data[p + 3] & 0xff);
                        }
                }

                break;


        }
        return null;
    }

    /**
     * Sends RUNTOAPP as its own sub-code (0x0004) under opcode 0xAA. The data are the set flag,
     * then the bytes Functional.Int_To_bytes gives for defval when true or for 0 when false.
     */
    public boolean Set_AutoApp(boolean val) throws CommunicationException, ReaderException {
        int uival;
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_set);
        if (val) {
            uival = defval;
        } else {
            uival = 0x00;
        }
        byte vali[] = Functional.Int_To_bytes(uival);
        for (int i = 0; i < vali.length; i++) {
            lb.add(vali[i]);
        }
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        return (rdcr.Status() == 0);
    }

    /**
     * Reads RUNTOAPP back through the same sub-code with the get flag. The answer is GetValue's
     * Boolean, true only for defval.
     */
    public boolean Get_AutoApp() throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_get);
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }

        return (Boolean) GetValue(rdcr.Data());
    }

    /**
     * The baud rate uses the same scheme as RUNTOAPP: sub-code 0x0006, the set flag, then the
     * bytes of val.
     */
    public boolean Set_Baudrate(int val) throws CommunicationException, ReaderException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_set);

        byte vali[] = Functional.Int_To_bytes(val);
        for (int i = 0; i < vali.length; i++) {
            lb.add(vali[i]);
        }

        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        return (rdcr.Status() == 0);
    }

    /**
     * Returns the 4-byte value GetValue reads at offset 14 as an Integer.
     */
    public int Get_Baudrate() throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add(Subcmd_get);

        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }

        return (Integer) GetValue(rdcr.Data());
    }

    /**
     * Writes each antenna's read power, write power and time through the 0xAA40 settings sub-code.
     * The payload is the item code and set flag, then either 0x5A alone for defaults or a length
     * byte, the item code again, 4 and one record per antenna. wpower and time must be at least as
     * long as rpower.
     */
    public void Set_Ant_Power_Time(short[] rpower, short[] wpower, short[] time, boolean isdef) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());

        lb.add(Subcmd_set);
        if (isdef) {
            lb.add((byte) 0x5A);

        } else {
            lb.add((byte) 0);

            lb.add((byte) SubCmdCodeE.ANTNPOWER.value());

            lb.add((byte) 4);

            for (int i = 0; i < rpower.length; i++) {
                // For exactly four antennas the ids go out as 1, 3, 2, 4; any other count uses
                // i+1.
                if ((i == 1) && (rpower.length == 4)) {
                    lb.add((byte) (i + 2));
                } else if ((i == 2) && (rpower.length == 4)) {
                    lb.add((byte) i);
                } else {
                    lb.add((byte) (i + 1));
                }
                byte[] rpow = Functional.short_To_bytes(rpower[i]);
                for (int k = 0; k < rpow.length; k++) {
                    lb.add(rpow[k]);
                }
                byte[] wpow = Functional.short_To_bytes(wpower[i]);
                for (int k = 0; k < wpow.length; k++) {
                    lb.add(wpow[k]);
                }
                byte[] tim = Functional.short_To_bytes(time[i]);
                for (int k = 0; k < tim.length; k++) {
                    lb.add(tim[k]);
                }
            }

            // Replaces the placeholder at index 2 with the count of bytes after index 3. With
            // 2-byte shorts, four antennas make 5 + 4×7 = 33 bytes, so it becomes 29.
            lb.set(2, (byte) (lb.size() - 4));

        }
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Reads the antenna table. GetValue picks the array size from the reply length, and an empty
     * array means defaults.
     */
    public short[] Get_Ant_Power_Time() throws OpFailedException, CommunicationException, ReaderException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());
        lb.add(Subcmd_get);
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }

        return (short[]) GetValue(rdcr.Data());
    }

    /**
     * Same framing as Set_Ant_Power_Time, with 2 in place of 4 and each antenna number written
     * twice. For SLR1100, ports 2 and 3 are exchanged. Ports {1, 2} give 5 + 4 = 9 bytes, so byte
     * 2 becomes 5, and SLR1100 sends the pairs (1,1) and (3,3).
     */
    public void Set_Ant_Port(int[] ant, boolean isdef, HardWareDetector.Module_Type module) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());

        lb.add(Subcmd_set);
        if (isdef) {
            lb.add((byte) 0x5A);

        } else {
            lb.add((byte) 0);

            lb.add((byte) SubCmdCodeE.ANTNPOWER.value());

            lb.add((byte) 2);

            for (int i = 0; i < ant.length; i++) {
                // The swap applies to each listed port, so with SLR1100 {2, 3} goes out as
                // (3,3),(2,2).
                if ((ant[i] == 2) && (module == HardWareDetector.Module_Type.MODOULE_SLR1100)) {
                    lb.add((byte) 3);
                    lb.add((byte) 3);
                } else if ((ant[i] == 3) && (module == HardWareDetector.Module_Type.MODOULE_SLR1100)) {
                    lb.add((byte) 2);
                    lb.add((byte) 2);
                } else {
                    lb.add((byte) ant[i]);
                    lb.add((byte) ant[i]);
                }

            }

            // Length byte counts everything after index 3, here the 2 and the port pairs.
            lb.set(2, (byte) (lb.size() - 4));

        }
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Sends the REGION item with the get flag and returns the RegionE chosen by GetValue.
     */
    public Object Get_Region() throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.REGION.value());

        lb.add(Subcmd_get);

        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        return GetValue(rdcr.Data());
    }

    /**
     * Sends the region's code taken from SerialReader.regionToCodeMap. RegionE values without
     * their own branch here, OPEN and Unknown among them, are sent as the NA code. isdef sends
     * 0x5A alone.
     */
    public void Set_Region(Region.RegionE reg, boolean isdef) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.REGION.value());
        lb.add(Subcmd_set);
        if (isdef) {
            lb.add((byte) 0x5A);

        } else {
            if (reg == Region.RegionE.NA) {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue());
            } else if (reg == Region.RegionE.China) {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.PRC).intValue());
            } else if (reg == Region.RegionE.Europe3) {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.EU3).intValue());
            } else if (reg == Region.RegionE.China2) {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.PRC2).intValue());
            } else if (reg == Region.RegionE.Korea) {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.KR).intValue());
            } else if (reg == Region.RegionE.IN) {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.IN).intValue());
            } else {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue());
            }
        }
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Payload: the item code and set flag, then a byte count of 4 per frequency (low 8 bits only),
     * the item code again, and each frequency as the bytes from Functional.Int_To_bytes. isdef
     * sends 0x5A instead.
     */
    public void Set_Frenqency(int[] val, boolean isdef) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add(Subcmd_set);
        if (isdef) {
            lb.add((byte) 0x5A);

        } else {
            // One byte, so the count is taken modulo 256.
            lb.add((byte) (val.length * 4));

            lb.add((byte) SubCmdCodeE.FRENQENCY.value());

            for (int i = 0; i < val.length; i++) {
                byte vali[] = Functional.Int_To_bytes(val[i]);
                for (int k = 0; k < vali.length; k++) {
                    lb.add(vali[k]);
                }
            }
        }
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * An Integer from GetValue, either the 0x5A default marker or the single-value form, becomes
     * an empty array. Otherwise the decoded int array is returned.
     */
    public int[] Get_Frenqency() throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add(Subcmd_get);
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        Object ob = GetValue(rdcr.Data());
        if (ob instanceof Integer) {
            return new int[]{
            };
        }
        return (int[]) ob;
    }

    /**
     * The hop time uses the single-value form: count 5, the item code, 1, then the four value
     * bytes.
     */
    public void Set_Frenqency_time(int val, boolean isdef) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add(Subcmd_set);
        if (isdef) {
            lb.add((byte) 0x5A);

        } else {
            lb.add((byte) 5);
            lb.add((byte) SubCmdCodeE.FRENQENCY.value());
            lb.add((byte) 1);

            byte vali[] = Functional.Int_To_bytes(val);
            for (int k = 0; k < vali.length; k++) {
                lb.add(vali[k]);
            }
        }
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * The extra 1 in the request selects the single-value form of the reply.
     */
    public int Get_Frenqency_time() throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add(Subcmd_get);
        lb.add((byte) 1);

        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));

        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        int vl = (Integer) GetValue(rdcr.Data());

        // Any decoded value of 0x5A (90), the default marker included, is returned as -1.
        if (vl == 0x5A) {
            return -1;
        }
        return vl;

    }

    /**
     * Payload after item code and set flag: 1, the parameter number and the low byte of val. isdef
     * sends 0x5A alone.
     */
    public void Set_ReaderConfig(Param_ReaderConf rcf, int val, boolean isdef) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.READERCONFIG.value());
        lb.add(Subcmd_set);
        if (isdef) {
            lb.add((byte) 0x5A);

        } else {
            lb.add((byte) 1);
            lb.add((byte) rcf.value());

            lb.add((byte) val);
        }
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Asks for one parameter with 1 and its number. Both branches return the decoded value, where
     * 0x5A means defaults.
     */
    public int Get_ReaderConfig(Param_ReaderConf rcf) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.READERCONFIG.value());
        lb.add(Subcmd_get);
        lb.add((byte) 1);
        lb.add((byte) rcf.value());

        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        int vl = (Integer) GetValue(rdcr.Data());
        if (vl == 0x5A) {
            return 0x5A;
        } else {
            return vl;
        }
    }

    /**
     * Parameter numbers used by Set_ReaderConfig and Get_ReaderConfig; the codes skip 5 and 7.
     */
    public enum Param_ReaderConf {
        Antenna_Identifier(0), Transmit_Mode(1), Maximum_EPC_Length(2), GPIO_Antenna_Switch(3), Check_Antenna_Connection(4), Record_highest_RSSI(6), TagData_Identifier(8);
        int p_v;

        Param_ReaderConf(int v) {
            this.p_v = v;
        }

        public int value() {
            return p_v;
        }
    }

    /**
     * Payload after item code and set flag: 5, the parameter number, then the value in a form that
     * depends on the parameter. Session and M send a single byte. isdef sends 0x5A alone.
     */
    public void Set_ProtocolConfig(Param_Protocol rcf, int val, boolean isdef) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.PROTOCOL.value());
        lb.add(Subcmd_set);
        if (isdef) {
            lb.add((byte) 0x5A);

        } else {
            lb.add((byte) 5);
            lb.add((byte) rcf.value());

            switch (rcf) {
                case Gen2_Session:
                case Gen2_M:
                    lb.add((byte) val);
                    break;
                case Gen2_Target:
                    // Target sends a flag byte and a bit. 0 becomes (1,0), 1 becomes (1,1), 2
                    // becomes (0,0), and any other value becomes (0,1).
                    if ((val == 0) || (val == 1)) {
                        lb.add((byte) 1);
                        lb.add((byte) val);
                    } else {
                        lb.add((byte) 0);
                        if (val == 2) {
                            lb.add((byte) 0);
                        } else {
                            lb.add((byte) 1);
                        }
                    }
                    break;
                case Gen2_Q:
                    // Q sends 0 alone for -1; otherwise 1 followed by the low byte of the value.
                    if (val == -1) {
                        lb.add((byte) 0);
                    } else {
                        lb.add((byte) 1);
                        lb.add((byte) val);
                    }
                    break;
            }

        }
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);

        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Gen2 parameter numbers for the protocol commands; valueOf returns null for any other number.
     */
    public enum Param_Protocol {
        Gen2_Session(0),
        Gen2_Target(1),
        Gen2_M(2),
        Gen2_Q(18);
        int p_v;

        Param_Protocol(int v) {
            this.p_v = v;
        }

        public int value() {
            return p_v;
        }

        public static Param_Protocol valueOf(int value) {
            switch (value) {
                case 0:
                    return Gen2_Session;
                case 1:
                    return Gen2_Target;
                case 2:
                    return Gen2_M;
                case 18:
                    return Gen2_Q;
            }
            return null;
        }
    }

    /**
     * Asks for one parameter with 5 and its number, and returns GetValue's Integer, where 0x5A
     * means defaults.
     */
    public Object Get_ProtocolConfig(Param_Protocol rcf) throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.PROTOCOL.value());
        lb.add(Subcmd_get);
        lb.add((byte) 5);
        lb.add((byte) rcf.value());

        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        int vl = (Integer) GetValue(rdcr.Data());
        if (vl == 0x5A) {
            return 0x5A;
        } else {
            return vl;
        }
    }

    /**
     * Sends the RESET item with the set flag and no value.
     */
    public void Set_default() throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.RESET.value());
        lb.add(Subcmd_set);
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));

        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Sends the READYUPDATE item with the set flag and no value.
     */
    public void ReadyToUpdate() throws CommunicationException, ReaderException, OpFailedException {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.READYUPDATE.value());
        lb.add(Subcmd_set);
        Byte[] subdata = Build_ToSubOp_Cmds(Settings_subcode, lb.toArray(new Byte[lb.size()]));

        byte[] sendata = Build_ToOp_Cmds(Subcmd_opcode, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0) {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Builds the command with R2000_calibration from SLBLEDSendData and waits for the reply with a
     * timeout derived from the argument. The parsed TagLED_DATA is copied into the caller's
     * tagled. It returns 0; failures are thrown as ReaderException carrying the cause's message.
     */
    public int ReadTagLED__(TagFilter target, short timeout, short metaflag, int pwd, HardWareDetector.Module_Type module, R2000_calibration.TagLED_DATA tagled) throws ReaderException {
        boolean bll = (metaflag & 0x8000) != 0;
        R2000_calibration r2000cmd = new R2000_calibration();
        SLBLEDSendData r2tt = new SLBLEDSendData(timeout, target, pwd, metaflag, false);

        SLBDataCmdReturn revdbyte = new SLBDataCmdReturn();

        short status = 0;
        byte[] sendbyte = r2000cmd.GetSendCmd(R2000_calibration.R2000cmd.Tagled, r2tt.ToByteData());
        try {
            if (bll) {
                // With bit 15 of metaflag set, both bytes of timeout count in 100 ms units: 0x0203
                // waits 200 + 300 + 1000 = 1500 ms. Otherwise timeout is taken as milliseconds,
                // plus 1000.
                revdbyte = OptoBth(sendbyte, (((0xff00 & timeout) >> 8) * 100) + ((timeout & 0xff) * 100) + 1000);
            } else {
                revdbyte = OptoBth(sendbyte, (timeout) + 1000);
            }
        } catch (Exception ex) {
            throw new ReaderException(ex.getMessage());
        }

        if (status == 0) {
            R2000_calibration r2000cmd2 = new R2000_calibration();
            R2000_calibration.TagLED_DATA tagled2 = r2000cmd2.new TagLED_DATA(revdbyte.data, revdbyte.data.length, module);
            R2000_calibration.Copyto(tagled2, tagled);
        } else {
            return status;
        }

        return 0;
    }


    /**
     * Command data for the tag LED operation: the timeout, an option byte, optional metadata flags
     * and an optional select mask.
     */
    public class SLBLEDSendData {

        int timeout;
        Gen2.Select target;
        int accessPassword;
        boolean iscltime;
        short metaflag;
        boolean m_IsMultiSelectors;

        /**
         * Bit 15 of metaflag becomes iscltime and the low 15 bits are kept as the flags. target
         * must be a Gen2.Select or null, or the cast throws ClassCastException.
         */
        public SLBLEDSendData(int timeout, TagFilter target, int accessPassword, short metaflag, boolean ismulselect) {
            this.timeout = timeout;
            this.target = (Gen2.Select) target;
            this.accessPassword = accessPassword;
            iscltime = ((0x8000 & metaflag) != 0);
            this.metaflag = (short) (0x7fff & metaflag);
            this.m_IsMultiSelectors = ismulselect;
        }

        /**
         * Output: timeout as a short, the option byte, the 15-bit flags only when nonzero, then
         * the mask block when a target is set. Option bits are 0x10 for flags present and 0x80 for
         * iscltime. The bank adds EPC 4, TID 2 or USER 3, and any other bank throws. Invert adds
         * 0x08, a two-byte bit length 0x20. EPC, inverted, with metaflag 0x8003 gives
         * 0x10|0x80|0x04|0x08 = 0x9C.
         */
        public byte[] ToByteData() throws ReaderException {
            byte[] Mask = null;
            byte option = 0;
            if (this.metaflag != 0)
                option |= 0x10;
            if (iscltime) {
                option = (byte) (option | 0x80);
            }
            if (target != null) {
                switch (target.bank) {
                    case EPC:
                        option |= 0x4;
                        break;
                    case TID:
                        option |= 0x2;
                        break;
                    case USER:
                        option |= 0x3;
                        break;
                    default:
                        throw new ReaderException("FAULT_MSG_INVALID_PARAMETER_VALUE");
                }
                if (target.invert) {
                    option |= 0x8;
                }

                if (target.bitLength > 255) {
                    option |= 0x20;
                }


                // Mask block: the bytes of bitPointer, then the bit length as one byte or, above
                // 255, two big-endian bytes, then the mask bytes when the length is positive.
                List<Byte> listm = new ArrayList<>();
                byte[] bdata = Functional.Int_To_bytes(target.bitPointer);

                for (int i = 0; i < bdata.length; i++) {
                    listm.add(bdata[i]);
                }
                if (target.bitLength > 255) {
                    listm.add((byte) ((0xff00 & target.bitLength) >> 8));
                    listm.add((byte) (target.bitLength & 0xff));
                } else {
                    listm.add((byte) target.bitLength);
                }

                if (target.bitLength > 0) {
                    for (int i = 0; i < target.mask.length; i++) {
                        listm.add(target.mask[i]);
                    }
                }
                Mask = Ltobytes(listm);

            }
            List<Byte> list = new ArrayList<>();
            // Multi-selector mode ORs 0xFF into the timeout field itself and 0x7 into the option.
            // Calling ToByteData again therefore gives the same bytes.
            if (m_IsMultiSelectors) {
                timeout |= 0xFF;
            }
            byte[] bdata = Functional.short_To_bytes((short) timeout);
            for (int i = 0; i < bdata.length; i++) {
                list.add(bdata[i]);
            }
            if (m_IsMultiSelectors) {
                option |= 0x7;
            }
            if (target != null) {
                list.add(option);
            } else {
                list.add((byte) (option | 0));
            }

            if (this.metaflag != 0) {
                bdata = Functional.short_To_bytes(this.metaflag);
                for (int i = 0; i < bdata.length; i++) {
                    list.add(bdata[i]);
                }
            }

            if (target != null) {
                for (int i = 0; i < Mask.length; i++) {
                    list.add(Mask[i]);
                }
            }
            return Ltobytes(list);
        }
    }

    /**
     * Reply holder for OptoBth_Comm. It keeps header, length, opcode, the status from bytes 3-4
     * and a copy of the length-byte count of data bytes starting at index 5.
     */
    public class DataCmdReturn implements DataCmdReturn_inf {

        private int headercode;
        private int status;
        private int command;
        private int datalength;
        private byte[] cmdcrc;
        private byte[] data;

        public int HeaderCode() {
            return headercode;
        }

        public int Status() {
            return status;
        }

        public int DataLength() {
            return datalength;
        }

        public byte[] Data() {
            return data;
        }

        /**
         * cmdcrc takes the last two bytes of the whole array it is given.
         */
        public void GetData(byte cmddata[]) {
            cmdcrc = new byte[2];

            headercode = cmddata[0];

            datalength = cmddata[1] & 0xff;

            command = cmddata[2];

            status = (cmddata[3] << 8) | cmddata[4];

            data = new byte[datalength];
            System.arraycopy(cmddata, 5, data, 0, data.length);

            cmdcrc[0] = cmddata[cmddata.length - 2];
            cmdcrc[1] = cmddata[cmddata.length - 1];
        }

        public Object GetValue() {
            return data;
        }
    }

    /**
     * Lets OptoBth_Comm fill reply objects of any type.
     */
    public interface DataCmdReturn_inf {
        public void GetData(byte cmddata[]);

        public Object GetValue();
    }

    /**
     * Reply holder used by OptoBth and the parameter methods. status stays -1 until GetData fills
     * it, so an unfilled object never counts as successful.
     */
    public class SLBDataCmdReturn {
        private int headercode;
        private int status = -1;
        private int command;
        private int datalength;
        private byte[] cmdcrc;
        private byte[] data;

        public int HeaderCode() {
            return headercode;
        }

        public int Status() {
            return status;
        }

        public int Command() {
            return command;
        }

        public int DataLength() {
            return datalength;
        }

        public byte[] Data() {
            return data;
        }

        /**
         * Decodes a ParamGet reply. The address at data[12..13] picks the format and the value
         * starts at data[14]. It returns null unless status is 0.
         */
        public Object GetValue() throws Exception {
            if (status != 0) {
                return null;
            }

            int address = ((data[12] << 8) | data[13]);
            ADDRESS AR = ADDRESS.valueOf(address);
            switch (AR) {
                // Q: 0 reads as -1 and anything else keeps its low byte, so 0x00010004 gives 4.
                case Q_VALUE:
                    int val = ((data[14] << 24) | (data[15] << 16) | (data[16]) << 8) | data[17];
                    if (val == 0) {
                        val = -1;
                    } else {
                        val &= 0xff;
                    }
                    return val;
                // Bit 16 set gives 0 or 1 according to bit 0, and bit 16 clear gives 2 or 3. This
                // is the inverse of the write-side TARGET mapping.
                case TARGET:
                    val = ((data[14] << 24) | (data[15] << 16) | (data[16]) << 8) | data[17];
                    int valuei;
                    if ((val & 0x00010000) != 0) {
                        if ((val & 0x00000001) != 0) {
                            valuei = 1;
                        } else {
                            valuei = 0;
                        }
                    } else {
                        if ((val & 0x00000001) != 0) {
                            valuei = 3;
                        } else {
                            valuei = 2;
                        }
                    }
                    return valuei;
                // Fifty 6-byte records follow offset 12, each value at 14 + 6(n-1). Only values
                // whose first byte is 0xA5 count, and they keep the lower 24 bits: A5 0D F7 32
                // gives 915250. All five read pieces must have been merged for the 50 records to
                // be present.
                case FREQUENCY:
                    List<Integer> li = new ArrayList<Integer>();
                    for (int n = 1; n <= 50; n++) {
                        if ((data[(n - 1) * 6 + 14] & 0xFF) == 0xA5) {
                            val = ((data[(n - 1) * 6 + 15] & 0xFF) << 16) | ((data[(n - 1) * 6 + 16] & 0xFF) << 8) | (data[(n - 1) * 6 + 17] & 0xFF);
                            li.add(Integer.valueOf(val));
                        }
                    }
                    Integer its[] = new Integer[li.size()];
                    li.toArray(its);
                    return its;
                // Takes the four value bytes of every whole 6-byte record after the 12-byte head
                // and returns them as upper-case hex. Eight records give 64 hex digits.
                case SELECT_FILTER_DATA:
                    int count = (data.length - 12) / 6;
                    List<Byte> lb = new ArrayList<Byte>();
                    for (int n = 1; n <= count; n++) {
                        lb.add(data[(n - 1) * 6 + 14]);
                        lb.add(data[(n - 1) * 6 + 15]);
                        lb.add(data[(n - 1) * 6 + 16]);
                        lb.add(data[(n - 1) * 6 + 17]);
                    }
                    Byte by[] = new Byte[lb.size()];
                    byte by2[] = new byte[lb.size()];
                    lb.toArray(by);
                    for (int n = 0; n < by2.length; n++) {
                        by2[n] = by[n];
                    }
                    return bytes_Hexstr(by2);
                // The length comes from the low half of the header record's value. Characters come
                // from the value bytes of the following records, skipping each 2-byte address:
                // indices 20-23, 26-29, 32-35 and 38-41. At most 16 characters are collected,
                // whatever the length says.
                case BLUE_NAME:
                    int len = ((data[16] & 0xff) << 8) | ((data[17] & 0xff));
                    lb = new ArrayList<Byte>();
                    for (int n = 0; n < len; n++) {
                        if ((n >= 0) && (n < 4)) {
                            lb.add(data[n + 20]);
                        } else if ((n >= 4) && (n < 8)) {
                            lb.add(data[n + 22]);
                        } else if ((n >= 8) && (n < 12)) {
                            lb.add(data[n + 24]);
                        } else if ((n >= 12) && (n < 16)) {
                            lb.add(data[n + 26]);
                        }
                    }

                    by = new Byte[lb.size()];
                    by2 = new byte[lb.size()];
                    lb.toArray(by);
                    for (int n = 0; n < by2.length; n++) {
                        by2[n] = by[n];
                    }
                    return by2;
                // Every other address: the 4-byte value at offset 14 as a big-endian int built
                // from unsigned bytes.
                default:

                    val = ((data[14] & 0xff) << 24) | ((data[15] & 0xff) << 16) | ((data[16] & 0xff) << 8) | (data[17] & 0xff);
                    return val;
            }
        }

        /**
         * Appends a later reply's data minus its first 12 bytes, so merged records follow each
         * other under a single head. null on either side is skipped.
         */
        void AddData(byte adda[]) {
            List<Byte> lbs = new ArrayList<Byte>();
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    lbs.add(data[i]);
                }
            }
            if (adda != null) {
                for (int i = 12; i < adda.length; i++) {
                    lbs.add(adda[i]);
                }
            }


            data = new byte[lbs.size()];
            for (int i = 0; i < lbs.size(); i++) {
                data[i] = lbs.get(i);
            }
        }

        /**
         * Same frame layout as receiveMessage: length at 1, opcode at 2, status at 3-4 and data
         * from 5. data is a fresh copy of exactly length bytes.
         */
        public void GetData(byte cmddata[]) {
            cmdcrc = new byte[2];

            headercode = cmddata[0];

            datalength = cmddata[1] & 0xff;

            command = cmddata[2];

            status = (cmddata[3] << 8) | cmddata[4];

            data = new byte[datalength];
            System.arraycopy(cmddata, 5, data, 0, data.length);

            cmdcrc[0] = cmddata[cmddata.length - 2];
            cmdcrc[1] = cmddata[cmddata.length - 1];

        }

        /**
         * Variant for frames with a one-byte status at index 3 and data from index 4.
         */
        public void GetData_mt100(byte cmddata[]) {
            cmdcrc = new byte[2];

            headercode = cmddata[0];

            datalength = cmddata[1] & 0xff;

            command = cmddata[2];

            status = cmddata[3];

            data = new byte[datalength];
            System.arraycopy(cmddata, 4, data, 0, data.length);

            cmdcrc[0] = cmddata[cmddata.length - 2];
            cmdcrc[1] = cmddata[cmddata.length - 1];
        }
    }

    /**
     * Receive buffer with read and write cursors. 256 bytes is room for a reply of up to 249 data
     * bytes plus 7 framing bytes. The getters read big-endian unsigned values, and the forms
     * without an offset advance readIndex.
     */
    static class Message_bt {
        byte[] data;
        int readIndex;
        int writeIndex;

        Message_bt() {
            this(256);
        }

        Message_bt(int size) {
            data = new byte[size];
            // writeIndex starts at 2; receiveMessage overwrites both cursors once a frame is read.
            writeIndex = 2;
        }

        /**
         * The set* writers store big-endian bytes at writeIndex and advance it by the size
         * written.
         */
        void setu8(int val) {
            data[writeIndex++] = (byte) (val & 0xff);
        }

        void setu16(int val) {
            data[writeIndex++] = (byte) ((val >> 8) & 0xff);
            data[writeIndex++] = (byte) ((val >> 0) & 0xff);
        }

        void setu32(int val) {
            data[writeIndex++] = (byte) ((val >> 24) & 0xff);
            data[writeIndex++] = (byte) ((val >> 16) & 0xff);
            data[writeIndex++] = (byte) ((val >> 8) & 0xff);
            data[writeIndex++] = (byte) ((val >> 0) & 0xff);
        }

        void setbytes(byte[] array) {
            if (array != null) {
                setbytes(array, 0, array.length);
            }
        }

        void setbytes(byte[] array, int start, int length) {
            System.arraycopy(array, start, data, writeIndex, length);
            writeIndex += length;
        }

        /**
         * Reads at readIndex and then moves it past the value; the *at forms leave the cursor
         * alone.
         */
        int getu8() {
            return getu8at(readIndex++);
        }

        int getu16() {
            int val = getu16at(readIndex);
            readIndex += 2;
            return val;
        }

        int getu24() {
            int val = getu24at(readIndex);
            readIndex += 3;
            return val;
        }

        int getu32() {
            int val = getu32at(readIndex);
            readIndex += 4;
            return val;
        }


        void getbytes(byte[] destination, int length) {
            System.arraycopy(data, readIndex, destination, 0, length);
            readIndex += length;
        }

        int getu8at(int offset) {
            return data[offset] & 0xff;
        }

        int getu16at(int offset) {
            return ((data[offset] & 0xff) << 8)
                    | ((data[offset + 1] & 0xff) << 0);
        }

        int getu24at(int offset) {
            return ((data[offset] & 0xff) << 16)
                    | ((data[offset + 1] & 0xff) << 8)
                    | ((data[offset + 2] & 0xff) << 0);
        }

        int getu32at(int offset) {
            return ((data[offset] & 0xff) << 24)
                    | ((data[offset + 1] & 0xff) << 16)
                    | ((data[offset + 2] & 0xff) << 8)
                    | ((data[offset + 3] & 0xff) << 0);
        }
    }

    /**
     * Device status codes as carried in the two status bytes of a reply. getEnumItem maps a code
     * to its entry and gives null for unknown codes.
     */
    public enum StatusE {
        OK(0x0000),
        LEN_ERR(0x0100), INVAILDCMD(0x0101), INVAILDPAM(0x0105), INVAILDBAUD(0x010a), INVAILDREGION(0x010b),
        CRC_ERR(0x0200), FLASH_ERR(0x0302),
        NOFOUND(0x0400), PRO_ERR(0x0402), USUALLY_ERR(0x040a), LENGTH_ERR(0x040b),
        INVAILDKILLPWD(0x040c), GEN2OTHER_ERR(0x0420), MEMORY_OVERRUN_BAD_PC(0x0423), MEM_LOCKED(0x0424),
        INSUFFICIENT_POWER(0x042b), NON_SPECIFIC_ERR(0x042f), UNKNOWN_ERR(0x0430),
        INVALIED_FREQUENCY(0x0500),
        TIMP_ERR(0x0504), HIGH_RETURN_LOSS(0x0505),
        UNKNOW_ERR(0x7F00),
        OEM_FORMAT_FAILED(0xAA2A), OEM_WRITE_FAILED(0xAA02), OEM_READ_FAILED(0xAA03), TEST_FAILED(0xAA04), GROSS_GAIN_FAILED(0xAA1B), CMD_AA24_FAILED(0xAA24), CMD_AA27_FAILED(0xAA27), CMD_AA2C_FAILED(0xAA2C), MAC_WRITE_FAILED(0xAA2E), MAC_READ_FAILED(0xAA2F),
        MAC_TIMER_FAILED(0xFF01), MAC_OEM_INIT_FAILED(0xFF02), CMD_FF03_FAILED(0xFF03), CMD_FF04_FAILED(0xFF04), CMD_FF05_FAILED(0xFF05), CMD_FF06_FAILED(0xFF06), CMD_FF07_FAILED(0xFF07), CMD_FF08_FAILED(0xFF08), GPIO_SET_ERR(0xFF09), QM100_INIT_FAILED(0xFF0A), CMD_FF0B_FAILED(0xFF0B), CMD_FF0C_FAILED(0xFF0C), CMD_FF0D_FAILED(0xFF0D), CMD_FF0E_FAILED(0xFF0E);
        int value;
        static Map<Integer, StatusE> hash = new HashMap<Integer, StatusE>();

        StatusE(int c) {
            value = c;
        }

        public int value() {
            return value;
        }

        private static void initEnumHash() {
            for (StatusE rse : StatusE.values()) {
                hash.put(rse.value, rse);
            }
        }

        /**
         * Fills the shared code map on first use, then looks the value up.
         */
        public static StatusE getEnumItem(int value) {
            if (hash.size() == 0) {
                initEnumHash();
            }

            return hash.get(value);
        }
    }

    /**
     * Outer-frame opcodes. valueOf maps only 0xAA back and gives null for every other code.
     */
    public enum SLBCmdCodeE {
        SLRMO_OP(0xAA),
        BOOTLOADER(0x09),
        WRITEFLASH(0x01),
        READFLASH(0x02),
        CarrytoProgram(0x04),
        CHECKFIRMWARE(0x08),
        BOOLOADORAPP(0xC),
        ;

        int p_v;

        SLBCmdCodeE(int v) {
            this.p_v = v;
        }

        public int value() {
            return p_v;
        }

        public static SLBCmdCodeE valueOf(int value) {
            switch (value) {
                case 0xAA:
                    return SLRMO_OP;
            }
            return null;
        }
    }

    /**
     * 16-bit sub-codes placed right after the prefix in a sub-frame. valueOf knows only the three
     * OEM codes.
     */
    public enum SLBSUBCmdCodeE {
        OEM_FORMAT(0xAA2A),
        OEM_WRITE(0xAA02),
        OEM_READ(0xAA03),
        QuicklyRead(0xAA48),
        QuicklyStop(0xAA49),
        KUNRUI_ChangeAreaPwd(0xAAE8),
        KUNRUI_ChangeAreaLock(0xAAE9),
        KUNRUI_ChangeAreaLockwithoutPwd(0xAAEA),;

        int p_v;

        SLBSUBCmdCodeE(int v) {
            this.p_v = v;
        }

        public int value() {
            return p_v;
        }

        public static SLBSUBCmdCodeE valueOf(int value) {
            switch (value) {
                case 0xAA02:
                    return OEM_WRITE;
                case 0xAA03:
                    return OEM_READ;
                case 0xAA2A:
                    return OEM_FORMAT;
            }
            return null;
        }
    }

    /**
     * Item codes for the settings commands. Most are sent as the first data byte under sub-code
     * 0xAA40; RUNTOAPP and BAUDRATE are sent as the sub-code itself. GetValue reads them back at
     * offset 12.
     */
    public enum SubCmdCodeE {
        RUNTOAPP(0x04),
        BAUDRATE(0x06),
        ANTNPOWER(0x91),
        FRENQENCY(0x95),
        REGION(0x97),
        READERCONFIG(0x9A),
        PROTOCOL(0x9B),
        RESET(0xAA),
        READYUPDATE(0xAB),
        ;

        int p_v;

        SubCmdCodeE(int v) {
            this.p_v = v;
        }

        public int value() {
            return p_v;
        }

        public static SubCmdCodeE valueOf(int value) {
            switch (value) {
                case 0x04:
                    return RUNTOAPP;
                case 0x06:
                    return BAUDRATE;
                case 0x91:
                    return ANTNPOWER;
                case 0x95:
                    return FRENQENCY;
                case 0x97:
                    return REGION;
                case 0x9A:
                    return READERCONFIG;
                case 0x9B:
                    return PROTOCOL;
                case 0xAA:
                    return RESET;
                case 0xAB:
                    return READYUPDATE;
            }
            return null;
        }
    }

    /**
     * 16-bit parameter addresses. FREQUENCY spans 0x0413 to 0x0444 (50 addresses) and
     * SELECT_FILTER_DATA 0x0406 to 0x040D (8). BLUE_NAME is read as 0x0500 to 0x0504 (5). valueOf
     * gives null for any other address.
     */
    public enum ADDRESS {

        APP_SIGN(0x0400), WORK_MODE(0x0401), TIMEOUT(0x0402),
        SELECT_OPTION(0x0403), SELECT_ADDRESS(0x0404), SELECT_LENGTH(0x0405),
        SELECT_FILTER_DATA(0x0406),
        RFU(0x040E), XBUPDA(0x040F), POWER(0x0410),
        REGION(0x0411), RFU2(0x0412), FREQUENCY(0x0413),
        HIGH_RSSI(0x0445), SESSION(0x0446), TARGET(0x0447),
        SENDTIME(0x0448), Q_VALUE(0x0449), READ_BANK(0x044A),
        READ_ADDRESS(0x044B), READ_LENGTH(0x044C), READ_PASSWORD(0x044D), READ_MODE(0x0450),
        BLUE_NAME(0x0500);

        int p_v;

        ADDRESS(int v) {
            this.p_v = v;
        }

        public int value() {
            return p_v;
        }

        public static ADDRESS valueOf(int value) {
            switch (value) {
                case 0x0400:
                    return APP_SIGN;
                case 0x0401:
                    return WORK_MODE;
                case 0x0402:
                    return TIMEOUT;
                case 0x0403:
                    return SELECT_OPTION;
                case 0x0404:
                    return SELECT_ADDRESS;
                case 0x0405:
                    return SELECT_LENGTH;
                case 0x0406:
                    return SELECT_FILTER_DATA;

                case 0x040E:
                    return RFU;
                case 0x040F:
                    return XBUPDA;
                case 0x0410:
                    return POWER;

                case 0x0411:
                    return REGION;
                case 0x0412:
                    return RFU2;
                case 0x0413:
                    return FREQUENCY;

                case 0x0445:
                    return HIGH_RSSI;
                case 0x0446:
                    return SESSION;
                case 0x0447:
                    return TARGET;
                case 0x0448:
                    return SENDTIME;
                case 0x0449:
                    return Q_VALUE;
                case 0x044A:
                    return READ_BANK;
                case 0x044B:
                    return READ_ADDRESS;
                case 0x044C:
                    return READ_LENGTH;
                case 0x044D:
                    return READ_PASSWORD;
                case 0x0450:
                    return READ_MODE;
                case 0x0500:
                    return BLUE_NAME;
            }
            return null;
        }
    }

    /**
     * Plain tag record with fixed-size EPC (62 bytes) and embedded-data (128 bytes) buffers.
     */
    public class TAGINFO implements Cloneable {

        public byte[] Res = new byte[2];
        public byte[] PC = new byte[2];
        public byte[] CRC = new byte[2];
        public int Phase;
        public int Frequency;
        public byte AntennaID;
        public int RSSI;
        public int TimeStamp;
        public byte[] EpcId = new byte[MAXEPCBYTESCNT];
        public short Epclen;
        public short EmbededDatalen;
        public byte[] EmbededData = new byte[MAXEMBDATALEN];
        public int ReadCnt;
        public TagProtocol protocol;

        /**
         * Shallow copy from Object.clone: the arrays are shared with the original, not duplicated.
         */
        @Override
        public Object clone() {
            TAGINFO o = null;
            try {
                o = (TAGINFO) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
            return o;
        }
    }

    /**
     * Result of parsing continuous-read traffic: a start or stop acknowledgement with its
     * sub-code, a heartbeat, or a batch of tags. Parse errors are stored in isex and rex rather
     * than thrown, so callers must check isex.
     */
    public class RevdQuicklyInfo {
        boolean isex;
        Exception rex;

        SLBMetadataFlag slbmf;
        boolean heartbeat;
        boolean isstarted;
        boolean isstopped;
        boolean istaginfo;
        short subcmd;
        SLBTaginfo[] stag;

        /**
         * 0 when no tags were parsed or stag was never set.
         */
        public int Count() {
            if ((stag == null) || (stag.length == 0)) {
                return 0;
            }
            return stag.length;
        }

        /**
         * null when no tags were parsed or the index is past the end.
         */
        public SLBTaginfo getTag(int index) {
            if (stag == null) {
                return null;
            } else if (index >= stag.length) {
                return null;
            }
            return stag[index];
        }


        /**
         * Parses one payload. A match on the first four prefix bytes reads the sub-code at offset
         * 10. The four-byte XTSJ marker sets heartbeat. Anything else is read as a single tag.
         */
        public RevdQuicklyInfo(byte[] data) throws Exception {
            try {
                int pos = 0;
                isex = false;
                heartbeat = false;
                istaginfo = false;

                // The 10 prefix bytes are skipped in two steps of 4 and 6 before the 2-byte
                // sub-code.
                if ((data[pos] == 0x4d) && (data[pos + 1] == 0x6f) && (data[pos + 2] == 0x64) && (data[pos + 3] == 0x75)) {

                    pos += 4;

                    pos += 6;
                    subcmd = (short) ((((data[pos] & 0xff)) << 8) | data[pos + 1]);
                    pos += 2;
                } else if ((data[pos] == 'X') && (data[pos + 1] == 'T') && (data[pos + 2] == 'S') && (data[pos + 3] == 'J')) {
                    // Heartbeat payloads carry nothing else that is read here.
                    heartbeat = true;
                } else {
                    istaginfo = true;
                    byte[] metabyte = new byte[2];
                    System.arraycopy(data, pos, metabyte, 0, metabyte.length);
                    slbmf = new SLBMetadataFlag(metabyte);

                    stag = new SLBTaginfo[1];
                    if (stag.length > 0) {
                        int position = 2;
                        for (int i = 0; i < stag.length; i++) {
                            int emdlen = 0;
                            if (slbmf.emd) {
                                byte[] emdlength = new byte[2];
                                // The embedded-data bit length is the last two bytes of the fixed
                                // metadata. Flags 0x0083 give 4 metadata bytes, so the length is
                                // read at offsets 4-5. A length of 32 bits adds 4 bytes, making 8
                                // in all.
                                System.arraycopy(data, slbmf.metadatalength + position - 2, emdlength, 0, emdlength.length);
                                emdlen = ReverseToShort(emdlength);
                            }
                            byte[] metadata = new byte[slbmf.MetaDataLenth() + (emdlen / 8)];
                            System.arraycopy(data, position, metadata, 0, metadata.length);
                            position += metadata.length;

                            // A one-byte EPC length follows the metadata, then that many EPC
                            // bytes.
                            byte epclength = data[position++];
                            byte[] epc = new byte[epclength];

                            System.arraycopy(data, position, epc, 0, epc.length);

                            stag[i] = new SLBTaginfo(epc, epc.length, metadata, slbmf);

                            position += epc.length;

                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a short array, is kept in rex.
                isex = true;
                rex = ex;
            }
        }

        /**
         * start is the index of the length byte. The CRC covers datalen+4 bytes from there, and
         * the two CRC bytes follow them.
         */
        private void CrcCheck(SerialReader.Message qm, int start, int datalen) throws Exception {
            int crc = calcCrc(qm.data, start, datalen + 4);

            if (((byte) (qm.data[start + datalen + 4] & 0x00ff)) != ((byte) ((crc >> 8) & 0x00ff))
                    || ((byte) (qm.data[start + datalen + 5] & 0x00ff)) != ((byte) (crc & 0x00ff))) {
                LogD.LOGD("crc failed pos :" + start + " len:" + (datalen + 7) + " check data:" + bytes_Hexstr(qm.data, start - 1, datalen + 7));
                throw new ReaderCommException(String.format("failed crc check.  Message crc 0x%X%X data crc 0x%X%X",
                        qm.data[start + datalen + 4],
                        qm.data[start + datalen + 5],
                        (crc >> 8) & 0x00ff,
                        crc & 0x00ff));
            }
        }

        /**
         * Parses every complete frame between qm.readIndex and qm.writeIndex and collects the
         * tags. An incomplete trailing frame is moved to the start of the buffer for the next
         * call. With qm.ErrisAllowdata_v set, damaged frames are skipped until qm.ErrisOverAllow()
         * reports too many.
         */
        public RevdQuicklyInfo(SerialReader.Message qm) throws ReaderException {
            int pos = qm.readIndex;

            isex = false;
            heartbeat = false;
            istaginfo = false;

            List<SLBTaginfo> liststaginfo = new ArrayList<SLBTaginfo>();
            LogD.LOGD("readindex:" + qm.readIndex + "  writeIndex:" + qm.writeIndex);

            // llen stays 0 in this method, so every reset below goes back to index 0.
            int llen = 0;

            try {
                while (pos < qm.writeIndex) {
                    String mesd = "st pos:" + pos;
                    boolean sofFound = false;

                    // Resynchronises by scanning for the next 0xFF and moving both pos and
                    // qm.readIndex to it.
                    if (qm.data[pos] == HeaderCode) {
                        sofFound = true;
                    } else {
                        int i = pos + 1;
                        while (i < qm.writeIndex) {
                            if (qm.data[i] == HeaderCode) {
                                qm.readIndex = i;
                                pos = i;
                                sofFound = true;
                                LogD.LOGD("FF is not first,pos is " + pos + " but at:" + i);
                                break;
                            }
                            i = i + 1;
                        }
                    }

                    if (!sofFound) {

                        // In error-tolerant mode, while under the allowance, a buffer with no
                        // start byte is dropped by resetting both indices.
                        if (qm.ErrisAllowdata_v) {//先跳过错误数据
                            if (!qm.ErrisOverAllow()) {
                                qm.writeIndex = llen;
                                qm.readIndex = llen;
                                LogD.LOGD("errdata pass no sof found");
                                return;
                            } else {
                                LogD.LOGD("errdata too many 1++++++++++++");
                            }
                        }

                        // Otherwise the byte sum tells an all-zero buffer, reported with the
                        // reboot message, apart from other data.
                        int al = 0;
                        for (int i = llen; i < qm.writeIndex; i++) {
                            al += (qm.data[i] & 0xff);
                        }

                        mesd += "=" + Functional.byte_HexString(qm.data[pos]) + "";
                        LogD.LOGD(mesd + " sofFound not");

                        if (al == 0) {
                            throw new ReaderCommException("blue set happend error\ufffd\ufffdreboot");
                        } else {
                            throw new ReaderCommException("No FF Found");
                        }
                    }

                    boolean fferrdata = false;
                    int len = 0;
                    int off = 0;

                    // Steps past 0xFF to the length byte; running off the buffer marks the frame
                    // as incomplete.
                    if (pos < qm.writeIndex) {
                        pos++;
                    } else {
                        fferrdata = true;
                    }
                    if (pos >= qm.writeIndex) {
                        fferrdata = true;
                    } else {
                        off = pos;
                        len = qm.data[pos++] & 0x00ff;
                    }

                    // pos is now past the length byte, so the frame began at pos-2 and needs len+7
                    // bytes from there. If not all are in, parsing stops, unless qm.timeout has
                    // passed since qm.start. With writeIndex 50 and a frame at 40 with len 20, 27
                    // bytes are needed but 10 are present. Those 10 move to index 0 and writeIndex
                    // becomes 10.
                    if ((len + 7 > qm.writeIndex - pos + 2) || fferrdata) {
                        if ((System.currentTimeMillis() - qm.start) > qm.timeout) {
                            LogD.LOGD("length not enough and time out");
                            throw new ReaderException("length not enough and time out");
                        }
                        if (istaginfo) {
                            stag = new SLBTaginfo[liststaginfo.size()];
                            liststaginfo.toArray(stag);
                            LogD.LOGD("get tag:" + stag.length);
                        }

                        // A frame that already starts at index 0 has nothing to move.
                        if (pos > 2) {
                            System.arraycopy(qm.data, pos - 2, qm.data, 0, qm.writeIndex - pos + 2);
                            qm.readIndex = 0;
                            qm.writeIndex = qm.writeIndex - pos + 2;
                            LogD.LOGD("move rest bytes first rdx:" + qm.readIndex + "" + qm.writeIndex + " " + bytes_Hexstr(qm.data, 0, qm.writeIndex));
                        }
                        return;
                    }

                    int opcode = qm.data[pos++] & 0x00ff;
                    // Error-tolerant mode checks the CRC before anything else. On failure it skips
                    // to a later start byte inside this frame whose opcode slot holds 0xAA, or
                    // else past the frame.
                    if (qm.ErrisAllowdata_v) {
                        // look for the start of a following frame inside this one
                        boolean Errisexsop_v = false;
                        int nextff = 0;
                        for (int i = off + 1; i < (len + 7) + off; i++) {
                            if (qm.data[i] == HeaderCode && i + 2 < (len + 7) + off && (qm.data[i + 2] & 0xff) == SLBCmdCodeE.SLRMO_OP.value()) {
                                nextff = i;
                                Errisexsop_v = true;
                                break;
                            }
                        }
                        try {
                            CrcCheck(qm, off, len);
                        } catch (Exception ex) {
                            // Once qm.ErrisOverAllow() reports too many bad frames, the CRC
                            // exception ends the parse.
                            if (qm.ErrisOverAllow()) {
                                LogD.LOGD("errdata too many 2++++++++++++++");
                                throw ex;
                            }
                            if (Errisexsop_v) {
                                pos = nextff;
                                LogD.LOGD("pass the errdata1:" + bytes_Hexstr(qm.data, off - 1, nextff - off + 1) + " and go on");
                            } else {
                                pos = len + 5 + pos;
                                LogD.LOGD("pass the errdata2:" + bytes_Hexstr(qm.data, off - 1, pos - off + 1) + " and go on");
                            }
                            llen = 0;
                            continue;
                        }
                    }

                    // Status follows the opcode as two big-endian bytes.
                    int status = qm.getu16at(pos);
                    pos += 2;

                    // After these checks the status must be 0: any nonzero status throws, and
                    // 0x7Fxx throws as ReaderFatalException.
                    if (opcode != SLBCmdCodeE.SLRMO_OP.value() && status != 0) {
                        throw new ReaderCodeException(status);
                    }

                    if ((status & 0x7F00) == 0x7F00) {
                        LogD.LOGD("" + (pos - 2) + "=" + String.format("0x%x", status));
                        throw new ReaderFatalException(String.format("Reader assert 0x%x", status));

                    } else if (status != StatusE.OK.value) {
                        LogD.LOGD("!TM_SUCCESS pos:" + (pos - 2) + "=" + String.format("0x%x", status));
                        throw new ReaderCodeException(status);
                    }

                    // Acknowledgement payload: the sub-code follows the 10-byte prefix.
                    // QuicklyRead marks the stream started and QuicklyStop marks it stopped.
                    if ((qm.data[pos] == 0x4d) && (qm.data[pos + 1] == 0x6f) && (qm.data[pos + 2] == 0x64) && (qm.data[pos + 3] == 0x75)) {

                        pos += 4;

                        pos += 6;
                        subcmd = (short) ((((qm.data[pos] & 0xff)) << 8) | qm.data[pos + 1]);
                        pos += 2;
                        pos += 2;


                        // Outside error-tolerant mode each frame's CRC is checked once its kind is
                        // known; in that mode it was checked above.
                        if (!qm.ErrisAllowdata_v) {
                            CrcCheck(qm, off, (len));
                        }

                        if ((subcmd & 0xffff) == SLBSUBCmdCodeE.QuicklyRead.p_v) {
                            isstarted = true;
                        } else if ((subcmd & 0xffff) == SLBSUBCmdCodeE.QuicklyStop.p_v) {
                            isstopped = true;
                        }
                        llen = 0;
                        continue;
                    } else if ((qm.data[pos] == 'X') && (qm.data[pos + 1] == 'T') && (qm.data[pos + 2] == 'S') && (qm.data[pos + 3] == 'J')) {

                        // Heartbeat frames only advance pos and set the flag.
                        heartbeat = true;
                        pos += 4;

                        pos += 2;

                        pos += 2;

                        if (!qm.ErrisAllowdata_v) {
                            CrcCheck(qm, off, (len));
                        }

                        llen = 0;
                        continue;
                    } else {

                        // Tag payload: 2-byte metadata flags, the metadata with any embedded data,
                        // a 1-byte EPC length, the EPC, then 2 bytes skipped before the CRC check.
                        // A frame cut off before or after the EPC ends the loop.
                        byte[] metabyte = new byte[2];
                        System.arraycopy(qm.data, pos, metabyte, 0, metabyte.length);
                        pos += metabyte.length;

                        slbmf = new SLBMetadataFlag(metabyte);
                        int emdlen = 0;
                        // As in the byte[] constructor, the embedded-data length is the last two
                        // bytes of the fixed metadata.
                        if (slbmf.emd) {
                            byte[] emdlength = new byte[2];
                            System.arraycopy(qm.data, slbmf.metadatalength + pos - 2, emdlength, 0, emdlength.length);
                            emdlen = ReverseToShort(emdlength);
                        }

                        byte[] metadata = new byte[slbmf.MetaDataLenth() + (emdlen / 8)];
                        System.arraycopy(qm.data, pos, metadata, 0, metadata.length);
                        pos += metadata.length;

                        // Stops when the metadata reaches the end of the received bytes.
                        if (pos < qm.writeIndex) {

                        } else {

                            break;
                        }

                        byte epclength = qm.data[pos];
                        byte[] epc = new byte[epclength];

                        System.arraycopy(qm.data, pos + 1, epc, 0, epc.length);

                        SLBTaginfo stagtemp = new SLBTaginfo(epc, epc.length, metadata, slbmf);

                        pos += epc.length + 1;

                        if (pos < qm.writeIndex) {

                        } else {
                            break;
                        }
                        // Skips the two bytes after the EPC before the next frame is sought.
                        pos += 2;

                        if (!qm.ErrisAllowdata_v) {
                            CrcCheck(qm, off, (len));
                        }

                        liststaginfo.add(stagtemp);
                        istaginfo = true;

                        llen = 0;
                        continue;

                    }
                }
                // If every byte was consumed, both indices reset. Otherwise readIndex points at
                // the first unread byte and writeIndex becomes the count of unread bytes.
                if (pos >= qm.writeIndex) {
                    qm.writeIndex = 0;
                    qm.readIndex = 0;
                } else {
                    qm.readIndex = pos;
                    qm.writeIndex = qm.writeIndex - qm.readIndex;
                }
                stag = new SLBTaginfo[liststaginfo.size()];
                liststaginfo.toArray(stag);
                LogD.LOGD("ok tag:" + stag.length);
            } catch (ReaderException ex) {
                LogD.LOGD("" + ex.getMessage());


                // A CRC failure leaves readIndex at the failing position, and an incomplete-frame
                // timeout empties the buffer. Tags already parsed are kept when any were found.
                if (ex.getMessage().contains("failed crc check")) {
                    qm.readIndex = pos;
                }

                if (ex.getMessage().contains("length not enough")) {
                    qm.writeIndex = 0;
                    qm.readIndex = 0;
                }
                if (istaginfo) {
                    stag = new SLBTaginfo[liststaginfo.size()];
                    liststaginfo.toArray(stag);
                }
                LogD.LOGD_long("revd data:" + bytes_Hexstr(qm.data, 0, qm.writeIndex));
                isex = true;
                rex = ex;
            } catch (Exception ex) {
                StackTraceElement[] ste = ex.getStackTrace();
                String str = " ";
                for (int i = 0; i < ste.length; i++) {
                    str = str + ste[i].toString() + "\r\n";
                }
                LogD.LOGD("" + ex.getMessage() + str);
                LogD.LOGD_long("revd data:" + bytes_Hexstr(qm.data, 0, qm.writeIndex));
                isex = true;
                rex = ex;
            }
        }
    }

    /**
     * Payload: 2-byte flags, a last-packet byte (nonzero means true) and a tag count byte. Then,
     * per tag, the metadata, a 2-byte big-endian EPC length in bytes and the EPC bytes.
     */
    public class R902TagsInvenInfo {
        R902MetadataFlag r902mf;
        R902Taginfo[] stag;
        boolean sendlast;

        public R902Taginfo getTag(int index) {
            if (index >= stag.length) {
                return null;
            }
            return stag[index];
        }

        public int Count() {
            return stag.length;
        }

        public boolean SendLast() {
            return sendlast;
        }

        public R902TagsInvenInfo(byte[] data) throws Exception {
            try {
                byte[] metabyte = new byte[2];
                System.arraycopy(data, 0, metabyte, 0, 2);
                r902mf = new R902MetadataFlag(metabyte);
                // Only zero means "not last"; any other value sets sendlast.
                if (data[2] == 0) {
                    sendlast = false;
                } else {
                    sendlast = true;
                }

                stag = new R902Taginfo[data[3]];
                if (stag.length > 0) {
                    int position = 4;
                    for (int i = 0; i < stag.length; i++) {
                        byte[] metadata = new byte[r902mf.MetaDataLenth()];
                        System.arraycopy(data, position, metadata, 0, metadata.length);
                        position += metadata.length;

                        byte[] epclength = new byte[2];
                        System.arraycopy(data, position, epclength, 0, 2);
                        position += 2;

                        byte[] epc = new byte[(ReverseToShort(epclength))];

                        System.arraycopy(data, position, epc, 0, epc.length);

                        stag[i] = new R902Taginfo(epc, epc.length, metadata, r902mf);

                        position += epc.length;
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Tag from an R902 inventory reply, with metadata kept in an R902TagMeta.
     */
    public class R902Taginfo {
        byte[] pcbyte;
        byte[] tagidbyte;
        byte[] tagcrcbyte;
        int tagidlength;
        int frequency;
        int tagreadcount;
        R902TagMeta r902tm;

        public short CRC() {
            return (short) ((((tagcrcbyte[0]) & 0xff) << 8) | (tagcrcbyte[1] & 0xff));
        }

        public short PC() {
            return (short) ((((pcbyte[0]) & 0xff) << 8) | (pcbyte[1] & 0xff));
        }

        public int Frequency() {
            return frequency;
        }

        public int AntennaId() {
            return r902tm.antennaid;
        }

        public int Rssi() {
            return r902tm.rssi;
        }

        public int EPCLength() {
            return tagidlength;
        }

        public byte[] EPC() {
            return tagidbyte;
        }

        public int TagReadCount() {
            return tagreadcount;
        }

        /**
         * Splits an EPC block into a 2-byte PC, the id and a 2-byte CRC: a 16-byte block gives a
         * 12-byte id.
         */
        public R902Taginfo(byte[] epc, int pepclength) {
            r902tm = new R902TagMeta();
            tagidlength = pepclength - 4;

            pcbyte = new byte[2];
            System.arraycopy(epc, 0, pcbyte, 0, 2);
            tagidbyte = new byte[tagidlength];
            System.arraycopy(epc, 2, tagidbyte, 0, tagidlength);

            tagcrcbyte = new byte[2];
            System.arraycopy(epc, 2 + tagidlength, tagcrcbyte, 0, 2);
        }

        /**
         * Same split, then reads the metadata the flags announce.
         */
        public R902Taginfo(byte[] epc, int pepclength, byte[] metadata, R902MetadataFlag metasign) throws Exception {
            r902tm = new R902TagMeta();
            tagidlength = pepclength - 4;

            pcbyte = new byte[2];
            System.arraycopy(epc, 0, pcbyte, 0, 2);
            tagidbyte = new byte[tagidlength];
            System.arraycopy(epc, 2, tagidbyte, 0, tagidlength);

            tagcrcbyte = new byte[2];
            System.arraycopy(epc, 2 + tagidlength, tagcrcbyte, 0, 2);

            // Metadata is read in flag order: read count (2 bytes), RSSI, antenna, then frequency
            // (4 bytes big-endian).
            int position = 0;
            if (metasign.TagReadDataCount()) {
                r902tm.tagreadcountbyte = new byte[2];
                System.arraycopy(metadata, position, r902tm.tagreadcountbyte, 0, r902tm.tagreadcountbyte.length);
                tagreadcount = ReverseToShort(r902tm.tagreadcountbyte);
                position += 2;
            }

            if (metasign.Rssi()) {
                r902tm.rssi = metadata[position];
                position++;
            }

            if (metasign.AntennaID()) {
                r902tm.antennaid = metadata[position];
                position++;
            }

            if (metasign.Frequency()) {
                r902tm.frequencybyte = new byte[4];

                System.arraycopy(metadata, position, r902tm.frequencybyte, 0, r902tm.frequencybyte.length);
                frequency = ReverseToInt(r902tm.frequencybyte);
                position += 4;
            }
        }
    }

    /**
     * Bit 0 is read count (2 bytes), bit 1 RSSI, bit 2 antenna id and bit 3 frequency (4 bytes).
     * metadatalength is the sum, so 0x05 gives 3 and 0x0F gives 8.
     */
    public class R902MetadataFlag {
        int metadataflag;
        int metadatalength;

        boolean tagreadcount;
        boolean rssi;
        boolean antennaid;
        boolean frequency;

        public int MetaDataLenth() {
            return metadatalength;
        }

        public boolean TagReadDataCount() {
            return tagreadcount;
        }

        public boolean Rssi() {
            return rssi;
        }

        public boolean AntennaID() {
            return antennaid;
        }

        public boolean Frequency() {
            return frequency;
        }

        /**
         * i from 0 to 3 tests bits 8, 4, 2 and 1 in turn, so case numbers run opposite to bit
         * positions.
         */
        private void Sign_MetaH() {
            int hbit = 8;
            metadatalength = 0;
            for (int i = 0; i < 4; i++) {
                int bit = hbit >> i;
                int sign = (metadataflag) & bit;
                switch (i) {
                    case 3:
                        if (sign > 0) {
                            tagreadcount = true;
                            metadatalength += 2;
                        } else {
                            tagreadcount = false;
                        }
                        break;
                    case 2:
                        if (sign > 0) {
                            rssi = true;
                            metadatalength += 1;
                        } else {
                            rssi = false;
                        }
                        break;
                    case 1:
                        if (sign > 0) {
                            antennaid = true;
                            metadatalength += 1;
                        } else {
                            antennaid = false;
                        }
                        break;
                    case 0:
                        if (sign > 0) {
                            frequency = true;
                            metadatalength += 4;
                        } else {
                            frequency = false;
                        }
                        break;
                }
            }
        }

        /**
         * Flags from an int; only the low four bits are tested.
         */
        public R902MetadataFlag(int mflag) {
            metadataflag = mflag;
            Sign_MetaH();
        }

        public R902MetadataFlag(byte[] mflagbyte) throws Exception {
            metadataflag = ReverseToShort(mflagbyte);
            Sign_MetaH();
        }

        /**
         * Flags back as two big-endian bytes.
         */
        public byte[] To_CmdData() {
            byte[] mflagcmdata = new byte[2];
            mflagcmdata[1] = (byte) (metadataflag & 0xff);
            mflagcmdata[0] = (byte) ((metadataflag & 0xff00) >> 8);
            return mflagcmdata;
        }

        public Byte[] To_CmdData_Byte() {
            byte[] tempb = To_CmdData();
            Byte[] backb = new Byte[tempb.length];
            for (int i = 0; i < tempb.length; i++) {
                backb[i] = tempb[i];
            }
            return backb;
        }
    }

    /**
     * Holder for one R902 tag's raw metadata fields.
     */
    public class R902TagMeta {
        public byte[] tagreadcountbyte;
        public byte rssi;
        public byte antennaid;
        public byte[] frequencybyte;

        public R902TagMeta(byte fre[], byte tag[], byte rsi, byte ant) {
            this.frequencybyte = fre;
            this.tagreadcountbyte = tag;
            this.rssi = rsi;
            this.antennaid = ant;
        }

        public R902TagMeta() {

        }
    }

    /**
     * Payload: 2-byte flags and a read-option byte. Option 0 is a tag list. Any other value is a
     * tag-data read that carries one tag's PC, EPC and data.
     */
    public class SLBTagsInvenInfo {
        int readoption;
        SLBMetadataFlag slbmf;
        SLBTaginfo[] stag;
        byte[] readpc;
        byte[] readepc;
        byte[] readdata;
        boolean sendlast;

        int readaddress;
        int readlen;


        public int ReadOption() {
            return readoption;
        }

        public byte[] ReadPc() {
            return readpc;
        }

        public byte[] ReadEpc() {
            return readepc;
        }

        public byte[] ReadData() {
            return readdata;
        }

        public int Count() {
            return stag.length;
        }

        public SLBTaginfo getTag(int index) {
            if (index >= stag.length) {
                return null;
            }
            return stag[index];
        }

        public SLBTagsInvenInfo(byte[] data) throws Exception {
            try {
                int datpos = 0;
                byte[] metabyte = new byte[2];
                System.arraycopy(data, datpos, metabyte, 0, 2);
                datpos += 2;
                slbmf = new SLBMetadataFlag(metabyte);

                readoption = data[datpos++];

                // Each tag has metadata (plus embedded data when flagged), a 2-byte EPC length in
                // bits, then (bits-32)/8 + 4 EPC bytes, so 128 gives 16.
                if (readoption == 0) {
                    stag = new SLBTaginfo[data[datpos++]];
                    if (stag.length > 0) {
                        int position = datpos;
                        for (int i = 0; i < stag.length; i++) {
                            int emdlen = 0;
                            if (slbmf.emd) {
                                byte[] emdlength = new byte[2];
                                System.arraycopy(data, slbmf.metadatalength + position - 2, emdlength, 0, emdlength.length);
                                emdlen = ReverseToShort(emdlength);
                            }
                            byte[] metadata = new byte[slbmf.MetaDataLenth() + (emdlen / 8)];

                            System.arraycopy(data, position, metadata, 0, metadata.length);
                            position += metadata.length;

                            byte[] epclength = new byte[2];
                            System.arraycopy(data, position, epclength, 0, 2);
                            position += 2;

                            // The byte count includes PC and CRC, which SLBTaginfo splits off.
                            byte[] epc = new byte[((ReverseToShort(epclength) - 32) / 8) + 4];

                            System.arraycopy(data, position, epc, 0, epc.length);

                            stag[i] = new SLBTaginfo(epc, epc.length, metadata, slbmf);

                            position += epc.length;
                        }
                    }
                } else {
                    // Read result: a 4-byte address, the length in 16-bit words and a tag count.
                    // Then one tag's metadata, a 1-byte length covering PC and EPC, and readlen×2
                    // data bytes. stag entries stay null here; the data is reached through ReadPc,
                    // ReadEpc and ReadData.
                    readaddress = BytesToInt(data, datpos);
                    datpos += 4;

                    readlen = data[datpos++];
                    stag = new SLBTaginfo[data[datpos++]];
                    if (stag.length > 0) {
                        int position = datpos;
                        byte[] metadata = new byte[slbmf.MetaDataLenth()];
                        System.arraycopy(data, position, metadata, 0, metadata.length);
                        position += metadata.length;
                        byte epclength = data[position++];

                        readpc = new byte[2];

                        // The length byte includes the 2-byte PC, so the EPC is two bytes shorter.
                        readepc = new byte[epclength - 2];
                        System.arraycopy(data, position, readpc, 0, 2);
                        position += 2;

                        System.arraycopy(data, position, readepc, 0, readepc.length);
                        position += readepc.length;

                        readdata = new byte[readlen * 2];
                        System.arraycopy(data, position, readdata, 0, readlen * 2);
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }


        }

    }

    /**
     * WRITEFLASH data: the flag, a big-endian address, the length in 4-byte words as one byte,
     * then the bytes. 128 bytes give word count 32 and 134 bytes in all.
     */
    private class SLBthWriteFlashSendData {
        byte writeflag;
        int writeaddress;
        int writelength;
        byte[] data;

        /**
         * wflag 0xFF marks the last chunk of a load.
         */
        public SLBthWriteFlashSendData(int wflag, int address, byte[] flashdata) {
            this.writeaddress = address;
            this.writeflag = (byte) wflag;
            writelength = flashdata.length / 4;
            data = flashdata;
        }

        public Byte[] To_CmdData() {
            List<Byte> arrbytedata = new ArrayList<Byte>();
            arrbytedata.add(writeflag);
            byte[] adds = IntToByteArray(writeaddress);
            for (int i = 0; i < 4; i++) {
                arrbytedata.add(adds[i]);
            }

            arrbytedata.add((byte) writelength);
            for (int i = 0; i < data.length; i++) {
                arrbytedata.add(data[i]);
            }

            Byte[] by2 = new Byte[arrbytedata.size()];
            arrbytedata.toArray(by2);
            return by2;
        }
    }

    /**
     * CHECKFIRMWARE data: address and word count as 4 big-endian bytes each, then four sums, one
     * per byte position modulo 4, each cut to its low byte. {1,2,3,4,5,6,7,8} gives 6, 8, 10, 12.
     */
    private class SLBCheckFlashSendData {
        int paddress;
        int plength;
        int data1;
        int data2;
        int data3;
        int data4;
        byte[] crc;

        public SLBCheckFlashSendData(int address, byte[] data) throws Exception {
            if ((data.length / 4) < 0 && (data.length / 4) > 32) {
                throw new Exception("");
            }

            plength = data.length / 4;
            paddress = address;

            // Signed additions leave the same low byte as unsigned ones, which is all that is
            // sent.
            for (int i = 0; i < data.length; i++) {
                if ((i % 4) == 0) {
                    data1 += data[i];
                } else if ((i % 4) == 1) {
                    data2 += data[i];
                } else if ((i % 4) == 2) {
                    data3 += data[i];
                } else if ((i % 4) == 3) {
                    data4 += data[i];
                }
            }
            crc = new byte[4];
            crc[0] = (byte) (data1 & 0xff);
            crc[1] = (byte) (data2 & 0xff);
            crc[2] = (byte) (data3 & 0xff);
            crc[3] = (byte) (data4 & 0xff);
        }

        public Byte[] To_CmdData() {
            List<Byte> arrbytedata = new ArrayList<Byte>();
            byte[] adds = IntToByteArray(paddress);
            for (int i = 0; i < 4; i++) {
                arrbytedata.add(adds[i]);
            }

            byte[] len = IntToByteArray(plength);
            for (int i = 0; i < 4; i++) {
                arrbytedata.add(len[i]);
            }

            for (int i = 0; i < 4; i++) {
                arrbytedata.add(crc[i]);
            }

            Byte[] by2 = new Byte[arrbytedata.size()];
            arrbytedata.toArray(by2);
            return by2;
        }
    }

    /**
     * Bits 0-7 select read count (1 byte), RSSI (1), antenna (1), frequency (3), time (4), RFU
     * (2), protocol (1) and embedded-data length (2). metadatalength sums them, 15 for 0xFF.
     * SLBTaginfo reads the fields in the same order.
     */
    private class SLBMetadataFlag {
        int metadataflag;
        int metadatalength;

        boolean tagreadcount;
        boolean rssi;
        boolean antennaid;
        boolean frequency;
        boolean time;
        boolean rfu;
        boolean pro;
        boolean emd;

        public int MetaDataLenth() {
            return metadatalength;
        }

        public boolean TagReadDataCount() {
            return tagreadcount;
        }

        public boolean Rssi() {
            return rssi;
        }

        public boolean AntennaID() {
            return antennaid;
        }

        public boolean Frequency() {
            return frequency;
        }

        public boolean Time() {
            return time;

        }

        public boolean RFU() {
            return rfu;

        }

        public boolean PRO() {
            return pro;
        }

        public boolean EMD() {
            return emd;
        }

        /**
         * Walks bits 0 to 7 upward, setting each flag and adding its field size.
         */
        private void Sign_MetaH() {
            int hbit = 0x01;
            metadatalength = 0;
            for (int i = 0; i < 8; i++) {
                int bit = hbit << i;
                int sign = (metadataflag) & bit;
                switch (i) {
                    case 0:
                        if (sign > 0) {
                            tagreadcount = true;
                            metadatalength += 1;
                        } else {
                            tagreadcount = false;
                        }
                        break;
                    case 1:
                        if (sign > 0) {
                            rssi = true;
                            metadatalength += 1;
                        } else {
                            rssi = false;
                        }
                        break;
                    case 2:
                        if (sign > 0) {
                            antennaid = true;
                            metadatalength += 1;
                        } else {
                            antennaid = false;
                        }
                        break;
                    case 3:
                        if (sign > 0) {
                            frequency = true;
                            metadatalength += 3;
                        } else {
                            frequency = false;
                        }
                        break;
                    case 4:
                        if (sign > 0) {
                            time = true;
                            metadatalength += 4;
                        } else {
                            time = false;
                        }
                        break;
                    case 5:
                        if (sign > 0) {
                            rfu = true;
                            metadatalength += 2;
                        } else {
                            rfu = false;
                        }
                        break;
                    case 6:
                        if (sign > 0) {
                            pro = true;
                            metadatalength += 1;
                        } else {
                            pro = false;
                        }
                        break;
                    case 7:
                        if (sign > 0) {
                            emd = true;
                            metadatalength += 2;
                        } else {
                            emd = false;
                        }
                        break;
                }
            }
        }

        public SLBMetadataFlag(int mflag) {
            metadataflag = mflag;
            Sign_MetaH();
        }

        /**
         * Flags come from two big-endian bytes; only the low eight bits are tested.
         */
        public SLBMetadataFlag(byte[] mflagbyte) throws Exception {
            metadataflag = ReverseToShort(mflagbyte);
            Sign_MetaH();
        }

        public byte[] To_CmdData() {
            byte[] mflagcmdata = new byte[2];
            mflagcmdata[1] = (byte) (metadataflag & 0xff);
            mflagcmdata[0] = (byte) ((metadataflag & 0xff00) >> 8);
            return mflagcmdata;
        }

        public Byte[] To_CmdData_Byte() {
            byte[] tempb = To_CmdData();
            Byte[] backb = new Byte[tempb.length];
            for (int i = 0; i < tempb.length; i++) {
                backb[i] = tempb[i];
            }
            return backb;
        }
    }

    /**
     * Tag built from an EPC block (PC, id, CRC) and optional metadata. Accessors return 0 or an
     * empty array for fields the flags did not include.
     */
    public class SLBTaginfo {
        int tagidlength;
        byte[] pcbyte;
        byte[] tagidbyte;
        byte[] tagcrcbyte;
        SLBTagMeta slbtm;

        /**
         * Empty array when no embedded data was present or its length was 0.
         */
        public byte[] EMD() {
            if (slbtm.emdbyte != null) {
                return slbtm.emdbyte;
            } else {
                return new byte[0];
            }
        }

        public short CRC() {
            if (tagcrcbyte != null) {
                return (short) ((((tagcrcbyte[0]) & 0xff) << 8) | (tagcrcbyte[1] & 0xff));
            } else {
                return 0;
            }
        }

        public short PC() {
            if (pcbyte != null) {
                return (short) ((((pcbyte[0]) & 0xff) << 8) | (pcbyte[1] & 0xff));
            } else {
                return 0;
            }
        }

        public byte[] PCb() {
            return pcbyte;
        }

        public byte[] CRCb() {
            return tagcrcbyte;
        }

        /**
         * Frequency is kept as 3 bytes and read big-endian: 0D F7 32 gives 915250.
         */
        public int Frequency() throws Exception {
            if (slbtm.frequencybyte != null) {
                return ReverseToInt(slbtm.frequencybyte);
            } else {
                return 0;
            }
        }

        public int AntennaId() {
            return slbtm.antennaid;
        }

        public int Rssi() {
            return slbtm.rssi;
        }

        public int EPCLength() {
            return tagidlength;
        }

        public byte[] EPC() {
            return tagidbyte;
        }

        /**
         * Read count is one unsigned byte.
         */
        public int TagReadCount() {
            if (slbtm.tagreadcountbyte != null) {
                return (slbtm.tagreadcountbyte[0] & 0xff);
            } else {
                return 0;
            }

        }

        public int Timestamp() throws Exception {
            if (slbtm.timebyte != null) {
                return ReverseToInt(slbtm.timebyte);
            } else {
                return 0;
            }
        }

        public SLBTaginfo(byte[] epc, int pepclength) {
            slbtm = new SLBTagMeta();
            tagidlength = pepclength - 4;

            pcbyte = new byte[2];
            System.arraycopy(epc, 0, pcbyte, 0, 2);
            tagidbyte = new byte[tagidlength];
            System.arraycopy(epc, 2, tagidbyte, 0, tagidlength);

            tagcrcbyte = new byte[2];
            System.arraycopy(epc, 2 + tagidlength, tagcrcbyte, 0, 2);
        }

        /**
         * Walks the metadata in SLBMetadataFlag bit order, each field advancing position by its
         * size.
         */
        public SLBTaginfo(byte[] epc, int pepclength, byte[] metadata, SLBMetadataFlag metasign) throws Exception {
            slbtm = new SLBTagMeta();
            tagidlength = pepclength - 4;

            pcbyte = new byte[2];
            System.arraycopy(epc, 0, pcbyte, 0, 2);
            tagidbyte = new byte[tagidlength];
            System.arraycopy(epc, 2, tagidbyte, 0, tagidlength);

            tagcrcbyte = new byte[2];
            System.arraycopy(epc, 2 + tagidlength, tagcrcbyte, 0, 2);

            int position = 0;
            if (metasign.TagReadDataCount()) {
                slbtm.tagreadcountbyte = new byte[1];
                System.arraycopy(metadata, position, slbtm.tagreadcountbyte, 0, slbtm.tagreadcountbyte.length);

                position += slbtm.tagreadcountbyte.length;
            }

            if (metasign.Rssi()) {
                slbtm.rssi = metadata[position];
                position++;
            }

            if (metasign.AntennaID()) {
                // Only the low four bits of the antenna byte are kept.
                slbtm.antennaid = (byte) (metadata[position] & 0x0F);
                position++;
            }

            if (metasign.Frequency()) {
                slbtm.frequencybyte = new byte[3];

                System.arraycopy(metadata, position, slbtm.frequencybyte, 0, slbtm.frequencybyte.length);

                position += slbtm.frequencybyte.length;
            }

            if (metasign.Time()) {
                slbtm.timebyte = new byte[4];

                System.arraycopy(metadata, position, slbtm.timebyte, 0, slbtm.timebyte.length);

                position += slbtm.timebyte.length;
            }

            if (metasign.RFU()) {
                slbtm.rfubyte = new byte[2];

                System.arraycopy(metadata, position, slbtm.rfubyte, 0, slbtm.rfubyte.length);

                position += slbtm.rfubyte.length;
            }

            if (metasign.PRO()) {
                slbtm.probyte = new byte[1];
                slbtm.probyte[0] = metadata[position];
                position++;
            }

            // Embedded data is a 2-byte bit count followed by count/8 bytes: 32 bits give 4 bytes,
            // and 0 leaves emdbyte null.
            if (metasign.EMD()) {
                byte[] emlb = new byte[2];
                System.arraycopy(metadata, position, emlb, 0, emlb.length);

                int l = (ReverseToShort(emlb)) / 8;

                position += emlb.length;

                if (l > 0) {
                    slbtm.emdbyte = new byte[l];
                    System.arraycopy(metadata, position, slbtm.emdbyte, 0, slbtm.emdbyte.length);
                }
            }

        }
    }

    /**
     * Per-tag metadata fields; each array stays null when its flag was off.
     */
    private class SLBTagMeta {
        public byte[] tagreadcountbyte;
        public byte rssi;
        public byte antennaid;
        public byte[] frequencybyte;
        public byte[] timebyte;
        public byte[] rfubyte;
        public byte[] probyte;
        public byte[] emdbyte;


        public SLBTagMeta() {

        }

        public SLBTagMeta(byte fre[], byte tag[], byte rsi, byte ant) {
            this.frequencybyte = fre;
            this.tagreadcountbyte = tag;
            this.rssi = rsi;
            this.antennaid = ant;
        }

    }

}
