/*
 * Checks Reader.Create against a SimulatedModule: antenna count and baud rate per type, how
 * logical antennas map to module ports and an output pin, and tag metadata and read counts. It
 * also checks that parameters read back what was set, that bad parameter writes are refused, and
 * how module status codes and a lost port become exceptions. Each test connects its own new
 * module, and Connect only forwards to Reader.Create.
 */
package com.norrilin;

import devicesim.SimulatedModule;
import org.junit.Test;

import static org.junit.Assert.*;

/** Connect, inventory, session parameters and error reporting, through Reader.Create and the stand-in. */
public class ReaderTest {

	/**
	 * The two EPCs differ only in their last byte, so a whole-array comparison tells which tag was
	 * read.
	 */
	static final byte[] EPC1 = { 0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40, 0, 0, 0, 1 };
	static final byte[] EPC2 = { 0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40, 0, 0, 0, 2 };

	static Reader Connect(SimulatedModule sim, ReaderType.ReaderTypeE type) throws ReaderException {
		return Reader.Create(sim, type);
	}

	@Test
	public void createsEachTypeWithItsAntennaMap() throws Exception {
		// Each type gets a fresh module holding EPC1 and is disconnected before the next type.
		for (ReaderType.ReaderTypeE type : ReaderType.ReaderTypeE.values()) {
			SimulatedModule sim = new SimulatedModule("COM3");
			sim.Add(EPC1, 1);
			Reader r = Connect(sim, type);
			int[] ports = (int[]) r.paramGet(ParamNames.Reader_Antenna_PortList);
			// Expected ports: 2 for the two-antenna type, 3 for the three-antenna type, 4 for
			// every other type, one-antenna included.
			int expected = type == ReaderType.ReaderTypeE.M5E_NA7_TWOANTS ? 2
					: type == ReaderType.ReaderTypeE.M5E_NA7_THREEANTS ? 3 : 4;
			assertEquals(type.name(), expected, ports.length);
			// The one-antenna type connects at 9600 baud; the rest at 115200.
			assertEquals(type == ReaderType.ReaderTypeE.M5E_NA7_ONEANTS ? 9600 : 115200, sim.Baud());
			r.DisConnect();
		}
		SimulatedModule net = new SimulatedModule("reader.example.com");
		Connect(net, ReaderType.ReaderTypeE.M45_FOURANTS).DisConnect();
		assertEquals("tmr://reader.example.com/", net.Comm_GetParam("URI"));
	}

	@Test
	public void antennaMapDecidesPortAndSwitch() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Add(EPC1, 1);
		sim.Add(EPC2, 2);
		Reader r = Connect(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		// Antenna 3 reaches the tag placed on module port 1, reports it as antenna 3 and drives
		// output 2 high; antenna 2 then reaches port 2 with output 2 low.
		r.paramSet(ParamNames.Reader_Read_Plan,
				new SimpleReadPlan(new int[] { 3 }, TagProtocol.TagProtocolE.Gen2, null, null, 1000));
		TagReadData[] tags = r.Read(200);
		assertEquals(1, tags.length);
		assertArrayEquals(EPC1, tags[0].EPC());
		assertEquals(3, tags[0].Antenna());
		assertTrue(sim.Output(2));
		r.paramSet(ParamNames.Reader_Read_Plan,
				new SimpleReadPlan(new int[] { 2 }, TagProtocol.TagProtocolE.Gen2, null, null, 1000));
		tags = r.Read(200);
		assertArrayEquals(EPC2, tags[0].EPC());
		assertFalse(sim.Output(2));
	}

	@Test
	public void readGivesEachTagWithMetadata() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Add(EPC1, 1).rssi = -55;
		sim.Add(EPC2, 4);
		Reader r = Connect(sim, ReaderType.ReaderTypeE.M5E_NA7_ONEANTS);
		long before = System.currentTimeMillis();
		TagReadData[] tags = r.Read(500);
		assertEquals(2, tags.length);
		assertArrayEquals(EPC1, tags[0].EPC());
		assertEquals(1, tags[0].Antenna());
		assertEquals(-55, tags[0].Rssi());
		// The default plan covers 4 ports here, and the expected count is 500 / 4 / 50 = 2.
		assertEquals(500 / 4 / 50, tags[0].ReadCount());
		assertEquals(4, tags[1].Antenna());
		assertTrue(tags[0].Frequency() >= 915250 && tags[0].Frequency() <= 918250);
		assertTrue(tags[0].Time() >= before);
		r.paramSet(ParamNames.Reader_Read_Plan,
				new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2, null, null, 1000));
		// Narrowed to antenna 1, the same rule gives 8000 / 1 / 50 = 160.
		assertEquals(160, r.Read(8000)[0].ReadCount());
		sim.field.clear();
		// An empty field yields an empty array, not null.
		assertEquals(0, r.Read(100).length);
	}

	@Test
	public void sessionParamsReadBackWhatWasSet() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		Reader r = Connect(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		// Each pair is set then read back; the name is the assertion message, so a failure names
		// its parameter.
		Object[][] values = {
				{ ParamNames.Reader_Antenna_CheckPort, true },
				{ ParamNames.Reader_Gen2_BLF, 640 },
				{ ParamNames.Reader_Gen2_Tari, Gen2.TariE.TARI_6_25US },
				{ ParamNames.Reader_Gen2_Session, Gen2.SessionE.Session2 },
				{ ParamNames.Reader_Gen2_TagEncoding, Gen2.TagEncodingE.M4 },
				{ ParamNames.Reader_Gen2_Target, Gen2.TargetE.BA },
				{ ParamNames.Reader_Gen2_WriteMode, Gen2.WriteModeE.BLOCK_ONLY },
				{ ParamNames.Reader_Radio_EnablePowerSave, true },
				{ ParamNames.Reader_Option_Tagfoucs, true },
				{ ParamNames.Reader_Radio_ReadPower, 2500 },
				{ ParamNames.Reader_Radio_WritePower, 2600 },
				{ ParamNames.Reader_Region_Id, Region.RegionE.Europe3 },
				{ ParamNames.Reader_Tagop_Antenna, 2 },
				{ ParamNames.Reader_Tagop_Protocol, TagProtocol.TagProtocolE.ISO18000_6B },
				{ ParamNames.Reader_CommandTimeout, 800 },
				{ ParamNames.Reader_TransportTimeout, 1500 },
				{ ParamNames.Reader_TagReadData_UniqueByData, true } };
		for (Object[] v : values) {
			r.paramSet((String) v[0], v[1]);
			assertEquals((String) v[0], v[1], r.paramGet((String) v[0]));
		}
		r.paramSet(ParamNames.Reader_Region_HopTable, new int[] { 920125, 920625 });
		assertArrayEquals(new int[] { 920125, 920625 }, (int[]) r.paramGet(ParamNames.Reader_Region_HopTable));
		r.paramSet(ParamNames.Reader_Gen2_Q, new Gen2.StaticQ(5));
		assertEquals(5, ((Gen2.StaticQ) r.paramGet(ParamNames.Reader_Gen2_Q)).initialQ);
		r.paramSet(ParamNames.Reader_Gen2_Q, new Gen2.DynamicQ());
		assertTrue(r.paramGet(ParamNames.Reader_Gen2_Q) instanceof Gen2.DynamicQ);
		r.paramSet(ParamNames.Reader_Gen2_AccessPassword, new Gen2.Gen2Password(0x11223344));
		assertEquals(0x11223344, ((Gen2.Gen2Password) r.paramGet(ParamNames.Reader_Gen2_AccessPassword)).password);
		r.paramSet(ParamNames.Reader_Radio_PortReadPowerList, new int[][] { { 1, 2000 }, { 3, 2200 } });
		int[][] rp = (int[][]) r.paramGet(ParamNames.Reader_Radio_PortReadPowerList);
		// Entries set for ports 1 and 3 come back indexed by port minus one: rp[2] is port 3's {3,
		// 2200}.
		assertArrayEquals(new int[] { 3, 2200 }, rp[2]);
		r.paramSet(ParamNames.Reader_Radio_PortWritePowerList, new int[][] { { 2, 1900 } });
		assertArrayEquals(new int[] { 2, 1900 }, ((int[][]) r.paramGet(ParamNames.Reader_Radio_PortWritePowerList))[1]);
		r.paramSet(ParamNames.Reader_Radio_PortPowerList, new AntPower[] { new AntPower(4, 2100, 2300) });
		AntPower ap = ((AntPower[]) r.paramGet(ParamNames.Reader_Radio_PortPowerList))[3];
		assertEquals(2100, ap.readpower);
		assertEquals(2300, ap.writepower);
		// These are only read; the expected figures are what the SimulatedModule reports.
		assertEquals(3300, r.paramGet(ParamNames.Reader_Radio_PowerMax));
		assertEquals(500, r.paramGet(ParamNames.Reader_Radio_PowerMin));
		assertEquals(31, r.paramGet(ParamNames.Reader_Radio_Temperature));
		assertEquals("1.2.3.4", r.paramGet(ParamNames.Reader_Version_Software));
		assertEquals("1.0.0.0-1100", r.paramGet(ParamNames.Reader_Version_Hardware));
		assertEquals(2, ((com.zenmelio.TagProtocol[]) r.paramGet(ParamNames.Reader_Version_SupportedProtocols)).length);
		// With entry 2 of connected cleared, the list holds just ports 1 and 3.
		sim.connected[2] = false;
		assertArrayEquals(new int[] { 1, 3 }, (int[]) r.paramGet(ParamNames.Reader_Antenna_ConnectedPortList));
		ReadPlan plan = new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2, null, null, 500);
		r.paramSet(ParamNames.Reader_Read_Plan, plan);
		// paramGet returns the very plan object that was set.
		assertSame(plan, r.paramGet(ParamNames.Reader_Read_Plan));
	}

	@Test
	public void paramTableRefusesReadOnlyWrongTypeAndUnknownNames() throws Exception {
		Reader r = Connect(new SimulatedModule("COM3"), ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		// The three cases are a read-only parameter, a String where ReadPower needs a number, and
		// an unknown name; fail(bad[i]) names whichever was accepted.
		String[] bad = { ParamNames.Reader_Radio_PowerMax, ParamNames.Reader_Radio_ReadPower, "/reader/none" };
		Object[] vals = { 1, "high", 1 };
		for (int i = 0; i < bad.length; i++) {
			try {
				r.paramSet(bad[i], vals[i]);
				fail(bad[i]);
			} catch (ReaderException expected) {
			}
		}
	}

	@Test
	public void moduleStatusReachesCallerAsItsException() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Add(EPC1, 1);
		Reader r = Connect(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		int[] codes = { 0x0400, 0x0505, 0x7F00, 0x0600, 0x0999 };
		// Expected error kinds by index; the null slot is never compared, as 0x7F00 is checked
		// separately.
		ReaderException.ERROR[] errors = { ReaderException.ERROR.OPFAILED_EORROR,
				ReaderException.ERROR.HARDWAREALERT_EORROR, null, ReaderException.ERROR.TAG_EORROR,
				ReaderException.ERROR.UNDEFINE_EORROR };
		for (int i = 0; i < codes.length; i++) {
			sim.failWith = codes[i];
			try {
				r.paramGet(ParamNames.Reader_Region_Id);
				fail();
			} catch (ReaderException e) {
				// 0x7F00 must become a SeriousException naming command 103; other codes become
				// OpFailedException keeping the raw code.
				if (codes[i] == 0x7F00) {
					assertTrue(e.GetMessage(), e instanceof SeriousException);
					assertTrue(e.GetMessage().contains("command 103"));
					assertEquals(ReaderException.ERROR.SERIOUS_EORROR, e.error);
				} else {
					assertTrue(e instanceof OpFailedException);
					assertEquals(codes[i], e.GetInternalErrorCode());
					assertEquals(errors[i], e.error);
				}
			}
		}
		// Clearing failWith leaves the unplugged port as the only failure.
		sim.failWith = 0;
		sim.unplugged = true;
		for (String name : new String[] { ParamNames.Reader_Region_Id, ParamNames.Reader_Perma_Region_Id,
				ParamNames.InitMode_REGION }) {
			try {
				r.paramGet(name);
				fail(name);
			} catch (com.communication.inf.CommunicationException e) {
				// The cast requires the communication failure to be a ReaderException too, with
				// PORT_OP_EORROR for all three names.
				assertEquals(ReaderException.ERROR.PORT_OP_EORROR, ((ReaderException) e).error);
			}
		}
	}
}
