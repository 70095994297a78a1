/*
 * Checks that the reader's persistent settings, power-on register settings and SLBthReader's
 * setting calls reach the simulated module and read back. Each test builds a fresh SimulatedModule
 * and connects a Reader or SLBthReader to it. The first test closes its Reader and creates a
 * second one on the same module object, so its later checks rely on state the module keeps across
 * connections.
 */
package com.norrilin;

import com.zenmelio.SLBthReader;
import devicesim.SimulatedModule;
import org.junit.Test;

import static org.junit.Assert.*;

/** Persistent (Perma) and power-on (InitMode) settings, ResetSettings and SLBthReader's setting calls. */
public class SettingsTest {

	@Test
	public void permaParamsSurviveANewConnectionAndDefaultsRead5A() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		// Nothing is stored yet, so the module answers each persistent get with 0x5A. These
		// asserts pin what the reader reports for that answer: port check off, dynamic Q and an
		// empty hop table.
		assertEquals(false, r.paramGet(ParamNames.Reader_Perma_Antenna_CheckPort));
		assertTrue(r.paramGet(ParamNames.Reader_Perma_Gen2_Q) instanceof Gen2.DynamicQ);
		assertEquals(0, ((int[]) r.paramGet(ParamNames.Reader_Perma_Region_HopTable)).length);

		r.paramSet(ParamNames.Reader_Perma_Radio_PortPowerList, new AntPower[] { new AntPower(1, 2000, 1800),
				new AntPower(2, 2100, 1900), new AntPower(3, 2200, 2000), new AntPower(4, 2300, 2100) });
		r.paramSet(ParamNames.Reader_Perma_Region_HopTable, new int[] { 915250, 920000 });
		r.paramSet(ParamNames.Reader_Perma_Region_HopTime, 300);
		r.paramSet(ParamNames.Reader_Perma_Antenna_CheckPort, true);
		r.paramSet(ParamNames.Reader_Perma_Gen2_Millerm, 2);
		r.paramSet(ParamNames.Reader_Perma_Gen2_Q, new Gen2.StaticQ(4));
		r.paramSet(ParamNames.Reader_Perma_Gen2_Session, Gen2.SessionE.Session1);
		r.paramSet(ParamNames.Reader_Perma_Gen2_Target, Gen2.TargetE.AB);
		r.paramSet(ParamNames.Reader_Perma_Region_Id, Region.RegionE.China2);
		// The module object outlives the connection and keeps its persistent store, so the new
		// Reader below must read back every value set above.
		r.DisConnect();

		r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		AntPower[] ap = (AntPower[]) r.paramGet(ParamNames.Reader_Perma_Radio_PortPowerList);
		// Antenna i+1 was given read power 2000 + 100*i and write power 1800 + 100*i, so antenna 3
		// reads at 2200 and writes at 2000.
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 1, ap[i].antid);
			assertEquals(2000 + 100 * i, ap[i].readpower);
			assertEquals(1800 + 100 * i, ap[i].writepower);
		}
		assertArrayEquals(new int[] { 915250, 920000 }, (int[]) r.paramGet(ParamNames.Reader_Perma_Region_HopTable));
		assertEquals(300, r.paramGet(ParamNames.Reader_Perma_Region_HopTime));
		assertEquals(true, r.paramGet(ParamNames.Reader_Perma_Antenna_CheckPort));
		assertEquals(2, r.paramGet(ParamNames.Reader_Perma_Gen2_Millerm));
		assertEquals(4, ((Gen2.StaticQ) r.paramGet(ParamNames.Reader_Perma_Gen2_Q)).initialQ);
		assertEquals(Gen2.SessionE.Session1, r.paramGet(ParamNames.Reader_Perma_Gen2_Session));
		assertEquals(Gen2.TargetE.AB, r.paramGet(ParamNames.Reader_Perma_Gen2_Target));
		assertEquals(Region.RegionE.China2, r.paramGet(ParamNames.Reader_Perma_Region_Id));

		// After the reset the port check is back to its first default, the hop time reads -1 and
		// the region reads NA.
		r.paramSet(ParamNames.Reader_Perma_reset, true);
		assertEquals(false, r.paramGet(ParamNames.Reader_Perma_Antenna_CheckPort));
		assertEquals(-1, r.paramGet(ParamNames.Reader_Perma_Region_HopTime));
		assertEquals(Region.RegionE.NA, r.paramGet(ParamNames.Reader_Perma_Region_Id));
	}

	@Test
	public void everyInitModeParamReadsBack() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		String[] numbers = { ParamNames.InitMode_APP_SIGN, ParamNames.InitMode_WORK_MODE, ParamNames.InitMode_TIMEOUT,
				ParamNames.InitMode_SELECT_OPTION, ParamNames.InitMode_SELECT_ADDRESS,
				ParamNames.InitMode_SELECT_LENGTH, ParamNames.InitMode_RFU, ParamNames.InitMode_POWER,
				ParamNames.InitMode_REGION, ParamNames.InitMode_RFU2, ParamNames.InitMode_HIGH_RSSI,
				ParamNames.InitMode_SESSION, ParamNames.InitMode_TARGET, ParamNames.InitMode_SENDTIME,
				ParamNames.InitMode_Q_VALUE, ParamNames.InitMode_READ_BANK, ParamNames.InitMode_READ_ADDRESS,
				ParamNames.InitMode_READ_LENGTH, ParamNames.InitMode_READ_PASSWORD, ParamNames.InitMode_READ_MODE,
				ParamNames.InitMode_XBCUSTOM };
		for (int i = 0; i < numbers.length; i++) {
			// The values cycle through "1" to "4"; for example i = 5, InitMode_SELECT_LENGTH, gets
			// 5 % 4 + 1 = "2".
			String v = String.valueOf(i % 4 + 1);
			r.paramSet(numbers[i], v);
			// The setting's name is the assert message, so a failure names the setting that did
			// not read back.
			assertEquals(numbers[i], v, r.paramGet(numbers[i]));
		}
		r.paramSet(ParamNames.InitMode_Q_VALUE, "-1");
		assertEquals("-1", r.paramGet(ParamNames.InitMode_Q_VALUE));
		r.paramSet(ParamNames.InitMode_FREQUENCY, "915250,916750,918250");
		assertEquals("915250,916750,918250", r.paramGet(ParamNames.InitMode_FREQUENCY));
		// Fifty channels 500 apart, from 902750 up to 927250, check a frequency list far longer
		// than the three-entry one above.
		StringBuilder hops = new StringBuilder("902750");
		for (int i = 1; i < 50; i++) {
			hops.append(',').append(902750 + 500 * i);
		}
		r.paramSet(ParamNames.InitMode_FREQUENCY, hops.toString());
		assertEquals(hops.toString(), r.paramGet(ParamNames.InitMode_FREQUENCY));
		// The filter is 14 bytes written as 28 hex digits. The read-back may be longer, so only
		// its start is checked: the data followed by two zero bytes.
		r.paramSet(ParamNames.InitMode_SELECT_FILTER_DATA, "E20011223344556677889900AABB");
		assertTrue(((String) r.paramGet(ParamNames.InitMode_SELECT_FILTER_DATA))
				.startsWith("E20011223344556677889900AABB0000"));
		r.paramSet(ParamNames.InitMode_BLUE_NAME, "Reader-0042");
		assertEquals("Reader-0042", r.paramGet(ParamNames.InitMode_BLUE_NAME));
	}

	@Test
	public void resetSettingsRewritesAppSign() throws Exception {
		Reader r = Reader.Create(new SimulatedModule("COM3"), ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		r.paramSet(ParamNames.InitMode_APP_SIGN, String.valueOf(0x000380F1));
		// ResetSettings(false) keeps only the low 16 bits of the sign, 0x80F1, while
		// ResetSettings(true) clears it to 0.
		assertTrue(r.ResetSettings(false));
		assertEquals(String.valueOf(0x80F1), r.paramGet(ParamNames.InitMode_APP_SIGN));
		assertTrue(r.ResetSettings(true));
		assertEquals("0", r.paramGet(ParamNames.InitMode_APP_SIGN));
	}

	@Test
	public void settingCallsOfSLBthReader() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		SLBthReader slb = new SLBthReader(sim);
		assertFalse(slb.Get_AutoApp());
		assertTrue(slb.Set_AutoApp(true));
		assertTrue(slb.Get_AutoApp());
		assertTrue(slb.Set_Baudrate(460800));
		assertEquals(460800, slb.Get_Baudrate());
		slb.Set_Ant_Power_Time(new short[] { 2000, 2100, 2200, 2300 }, new short[] { 1500, 1600, 1700, 1800 },
				new short[4], false);
		slb.Set_Ant_Port(new int[] { 1, 2, 3, 4 }, false, HardWareDetector.Module_Type.MODOULE_SLR1100);
		// Entries 6 and 7 of the returned array hold antenna 2's read and write power, 2100 and
		// 1600, the second values of the arrays passed in.
		short[] powers = slb.Get_Ant_Power_Time();
		assertEquals(2100, powers[6]);
		assertEquals(1600, powers[7]);
		// The region set here must survive stopping async reading and ReadyToUpdate; the module
		// answers the latter without dropping its stored settings.
		slb.Set_Region(Region.RegionE.Korea, false);
		slb.AsyncStopReading__(false);
		assertEquals(Region.RegionE.Korea, slb.Get_Region());
		slb.ReadyToUpdate();
		assertEquals(Region.RegionE.Korea, slb.Get_Region());
		slb.Set_Region(Region.RegionE.IN, false);
		slb.Set_default();
		assertEquals(Region.RegionE.NA, slb.Get_Region());
		// A value set with ParamSet_oncemore must read back the same through both
		// ParamGet_oncemore and plain ParamGet.
		assertTrue(slb.ParamSet_oncemore(SLBthReader.ADDRESS.POWER, "2700"));
		assertEquals(2700, slb.ParamGet_oncemore(SLBthReader.ADDRESS.POWER).GetValue());
		assertEquals(2700, slb.ParamGet(SLBthReader.ADDRESS.POWER).GetValue());
	}
}
