/*
 * Example.java builds a simulated module on a named port and adds two tags. It makes a
 * four-antenna reader on that module and reads for a duration of 500. It prints each tag's EPC in
 * hex with its antenna and RSSI, then prints the software version and disconnects.
 */
import com.norrilin.ParamNames;
import com.norrilin.Reader;
import com.norrilin.ReaderType;
import com.norrilin.TagReadData;
import devicesim.SimulatedModule;

/** Reads the tags of a simulated module (the stand-in in stubs/) through the SDK. */
public class Example {

    public static void main(String[] args) throws Exception {
        SimulatedModule module = new SimulatedModule("COM3");
        module.Add(new byte[]{(byte) 0xE2, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, 0x01}, 1);
        // Add returns an object with a public rssi field, so the second tag's RSSI is set in the
        // same statement.
        module.Add(new byte[]{(byte) 0xE2, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, 0x02}, 2).rssi = -48;

        Reader reader = Reader.Create(module, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
        for (TagReadData tag : reader.Read(500)) {
            StringBuilder epc = new StringBuilder();
            for (byte b : tag.EPC()) {
                // On a byte, %02X prints the unsigned value as two upper-case digits, so (byte)
                // 0xE2 prints as E2.
                epc.append(String.format("%02X", b));
            }
            System.out.println("EPC " + epc + "  antenna " + tag.Antenna() + "  RSSI " + tag.Rssi());
        }
        System.out.println("Software version: " + reader.paramGet(ParamNames.Reader_Version_Software));
        reader.DisConnect();
    }
}
