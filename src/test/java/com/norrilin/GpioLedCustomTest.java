/*
 * Exercises pin I/O on a Reader over a SimulatedModule: reading inputs and setting outputs, the
 * arm7b board's IP, GPIO and reset calls, and lighting LED tags with and without an EPC filter. It
 * also runs a custom command sequence that locks, re-passwords and relocks a user-memory area. The
 * last test uses SLBthReader alone, without a module, to parse an inventory reply and convert hex.
 */
package com.norrilin;

import com.zenmelio.SLBthReader;
import devicesim.SimulatedModule;
import org.junit.Test;

import static org.junit.Assert.*;

/** GPIO, the arm7b board, LED tags, custom area commands and SLBthReader's parsers. */
public class GpioLedCustomTest {

	@Test
	public void gpiGetAndGpoSet() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_ONEANTS);
		// inputs is indexed by pin number: index 3 appears as in[2], the pin with ID 3.
		sim.inputs[3] = true;
		GPioPin[] in = r.GPIGet();
		assertEquals(4, in.length);
		assertEquals(3, in[2].ID());
		assertTrue(in[2].High());
		assertFalse(in[0].High());
		// Only pins 1 and 4 are set; pin 2 must stay low.
		r.GPOSet(new GPioPin[] { new GPioPin(1, true), new GPioPin(4, true) });
		assertTrue(sim.Output(1));
		assertTrue(sim.Output(4));
		assertFalse(sim.Output(2));
	}

	@Test
	public void arm7bBoard() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		r.SetIP_arm7b("127.0.0.9", "255.255.0.0", "127.0.0.1");
		// Address, mask and gateway read back in the order they were set.
		assertArrayEquals(new String[] { "127.0.0.9", "255.255.0.0", "127.0.0.1" }, r.GetIP_arm7b());
		assertTrue(r.GpioSet_arm7b(new GPioPin[] { new GPioPin(2, true) }));
		GPioPin[] io = r.GpioGet_arm7b();
		assertTrue(io[1].High());
		assertFalse(io[0].High());
		r.paramSet(ParamNames.Reader_Radio_ReadPower, 1500);
		// Resetting the board returns read power from 1500 to 3000.
		r.ResetModule_arm7b();
		assertEquals(3000, r.paramGet(ParamNames.Reader_Radio_ReadPower));
	}

	@Test
	public void readTagLedLightsTheLedTagsTheFilterSelects() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Add(ReaderTest.EPC1, 1).led = true;
		sim.Add(ReaderTest.EPC2, 2).led = true;
		sim.Add(new byte[] { 1, 2 }, 1);
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		R2000_calibration.TagLED_DATA led = new R2000_calibration().new TagLED_DATA();
		// Without a filter both LED tags are reported and the LED-less tag is not; EPC2, whose
		// rssi was never set, reports -60.
		assertEquals(0, r.ReadTagLED(null, (short) 1200, (short) 0x0007, led));
		assertEquals(2, led.Tags.length);
		assertArrayEquals(ReaderTest.EPC2, led.Tags[1].EPC());
		assertEquals(2, led.Tags[1].Antenna());
		assertEquals(-60, led.Tags[1].Rssi());

		long start = System.currentTimeMillis();
		Gen2.Gen2TagFilter f = TagMemoryTest.Epc(ReaderTest.EPC1);
		// With the EPC1 filter and these arguments, the call lasts at least 1500 ms and reports
		// EPC1 alone at antenna 0, not its port 1.
		assertEquals(0, r.ReadTagLED(f, (short) 0x0A05, (short) 0x8000, led));
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertEquals(1, led.Tags.length);
		assertArrayEquals(ReaderTest.EPC1, led.Tags[0].EPC());
		assertEquals(0, led.Tags[0].Antenna());
	}

	@Test
	public void customAreaPasswordAndLock() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Add(ReaderTest.EPC1, 1);
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		Gen2.Gen2TagFilter f = TagMemoryTest.Epc(ReaderTest.EPC1);
		Custom.CustomPara p = new Custom.CustomPara();
		p.Area = 1;
		p.Lock = true;
		// Locking area 1 without a password makes a write at user word 8 fail with 0x0424, while
		// word 0 stays writable.
		r.CustomCmd(f, Custom.CustomCmdType.KUNRUI_ChangeAreaLockwithoutPwd, p);
		try {
			r.WriteTagMemWords(f, Gen2.MemBankE.USER, 8, new short[] { 1 });
			fail();
		} catch (OpFailedException e) {
			assertEquals(0x0424, e.GetInternalErrorCode());
		}
		r.WriteTagMemWords(f, Gen2.MemBankE.USER, 0, new short[] { 1 });
		p.Lock = false;
		r.CustomCmd(f, Custom.CustomCmdType.KUNRUI_ChangeAreaLockwithoutPwd, p);
		p.NewPassword = 0x55667788;
		r.CustomCmd(f, Custom.CustomCmdType.KUNRUI_ChangeAreaPwd, p);
		p.Lock = true;
		try {
			// With area password 0x55667788 set, locking without a password fails with 0x0420.
			r.CustomCmd(f, Custom.CustomCmdType.KUNRUI_ChangeAreaLockwithoutPwd, p);
			fail();
		} catch (OpFailedException e) {
			assertEquals(0x0420, e.GetInternalErrorCode());
		}
		p.AccessPassword = 0x55667788;
		// The password-checked lock, given the matching access password, succeeds and returns {1,
		// 1}.
		Custom.CustomResult res = r.CustomCmd(f, Custom.CustomCmdType.KUNRUI_ChangeAreaLock, p);
		assertArrayEquals(new byte[] { 1, 1 }, res.Data);
		try {
			// Word 15, like word 8, lies in the relocked area.
			r.WriteTagMemWords(f, Gen2.MemBankE.USER, 15, new short[] { 1 });
			fail();
		} catch (OpFailedException e) {
			assertEquals(0x0424, e.GetInternalErrorCode());
		}
	}

	@Test
	public void r902TagsAndHexHelpers() throws Exception {
		SLBthReader slb = new SLBthReader();
		// Layout traced by the assertions: after 000F, a SendLast flag 00 and count 02 follow.
		// Each tag then has a 2-byte read count, a signed RSSI byte (C5 is -59), an antenna byte,
		// a 4-byte frequency and a length covering PC, EPC and CRC. Length 6 leaves a 2-byte EPC;
		// length 4 leaves an empty one.
		byte[] data = slb.hexstr_Bytes("000F" + "00" + "02" + "0003" + "C5" + "02" + "000DF632" + "0006" + "3080AABB12B4"
				+ "0001" + "B0" + "01" + "000DF638" + "0004" + "30000102");
		// The first 12 bytes convert back to the same uppercase hex.
		assertEquals("000F00020003C502000DF632", slb.bytes_Hexstr(data, 0, 12));
		SLBthReader.R902TagsInvenInfo info = slb.new R902TagsInvenInfo(data);
		assertFalse(info.SendLast());
		assertEquals(2, info.Count());
		assertEquals(3, info.getTag(0).TagReadCount());
		assertEquals(-59, info.getTag(0).Rssi());
		assertEquals(2, info.getTag(0).AntennaId());
		assertEquals(0x000DF632, info.getTag(0).Frequency());
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, info.getTag(0).EPC());
		assertEquals((short) 0x12B4, info.getTag(0).CRC());
		assertEquals((short) 0x3080, info.getTag(0).PC());
		assertEquals(0, info.getTag(1).EPCLength());
		// An index past Count gives null rather than throwing.
		assertNull(info.getTag(2));
		try {
			// G is not a hex digit, so parsing must throw.
			slb.hexstr_Bytes("0G");
			fail();
		} catch (Exception expected) {
		}
	}
}
