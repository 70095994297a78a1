/*
 * Drives a Reader over a SimulatedModule and checks what reaches DataListeners: continuous async
 * reads with a filter and an embedded memory read, tag-event rounds, sensor temperatures, and
 * antenna selection through two output pins. Listeners are added before reading starts, and fixed
 * sleeps give the background reader time to deliver. FirmwareTest reuses Collector.
 */
package com.norrilin;

import devicesim.SimulatedModule;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

/** Async reading, tag events, tag temperature, status events and GPIO-switched antennas. */
public class EventTest {

	/**
	 * Collects deliveries in copy-on-write lists, because the reader calls back from its own
	 * thread while the test thread reads sizes.
	 */
	static class Collector implements DataListener {
		final List<TagReadData> tags = new CopyOnWriteArrayList<TagReadData>();
		final List<Object> status = new CopyOnWriteArrayList<Object>();

		@Override
		public void ReadData(Reader reader, TagReadData[] t) {
			for (TagReadData d : t)
				tags.add(d);
		}

		@Override
		public void StatusData(Reader reader, Object s) {
			status.add(s);
		}
	}

	@Test
	public void asyncReadingDeliversTagsUntilStopped() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Add(ReaderTest.EPC1, 1);
		// User byte 1 holds 0x42, so reading user word 0 of EPC2 yields {0, 0x42}.
		sim.Add(ReaderTest.EPC2, 2).user[1] = 0x42;
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		// Antennas 1 and 2, filtered to EPC2, reading one user word at word 0: every delivery must
		// be EPC2 with that word.
		r.paramSet(ParamNames.Reader_Read_Plan, new SimpleReadPlan(new int[] { 1, 2 }, TagProtocol.TagProtocolE.Gen2,
				TagMemoryTest.Epc(ReaderTest.EPC2), new Gen2.ReadData(Gen2.MemBankE.USER, 0, 1), 1000));
		Collector c = new Collector(), removed = new Collector();
		r.addDataListener(c);
		r.addDataListener(removed);
		// A listener that was removed must receive nothing, checked through removed.tags below.
		r.removeDataListener(removed);
		long before = System.currentTimeMillis();
		r.AsyncStartReading(0);
		Thread.sleep(600);
		try {
			// A second start while reading runs must fail with MT_OP_EXECING.
			r.AsyncStartReading(0);
			fail();
		} catch (ReaderException e) {
			assertTrue(e.getMessage().contains("MT_OP_EXECING"));
		}
		int during = c.tags.size();
		Thread.sleep(300);
		// More tags after another 300 ms: deliveries continue while reading runs.
		assertTrue(c.tags.size() > during);
		r.AsyncStopReading();
		int n = c.tags.size();
		assertTrue(n > 2);
		assertTrue(removed.tags.isEmpty());
		for (TagReadData t : c.tags) {
			assertArrayEquals(ReaderTest.EPC2, t.EPC());
			assertEquals(2, t.Antenna());
			assertArrayEquals(new byte[] { 0, 0x42 }, t.Data());
			assertTrue(t.Time() >= before && t.Time() <= System.currentTimeMillis());
		}
		Thread.sleep(200);
		// Nothing arrives 200 ms after AsyncStopReading returns.
		assertEquals(n, c.tags.size());
		// A synchronous Read still applies the EPC2 filter.
		assertEquals(1, r.Read(100).length);
		r.paramSet(ParamNames.Reader_Read_Plan,
				new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2, null, null, 1000));
		// Clearing keeps EPC2 reads from the old plan out of the EPC1-only check.
		c.tags.clear();
		r.AsyncStartReading(0);
		Thread.sleep(300);
		r.AsyncStopReading();
		assertFalse(c.tags.isEmpty());
		for (TagReadData t : c.tags) {
			assertArrayEquals(ReaderTest.EPC1, t.EPC());
		}
		// Reading is left running; DisConnect must end it, since a fresh Reader on the same module
		// then reads both tags.
		r.AsyncStartReading(0);
		r.DisConnect();
		assertEquals(2, Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS).Read(100).length);
	}

	@Test
	public void tagEventRoundsUntilEnded() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_ONEANTS);
		r.paramSet(ParamNames.Reader_Read_Plan,
				new SimpleReadPlan(new int[] { 3 }, TagProtocol.TagProtocolE.Gen2, null, null, 1000));
		Collector c = new Collector();
		r.addDataListener(c);
		assertTrue(r.StartTagEvent());
		Thread.sleep(300);
		// With the field empty, no tag may be reported yet.
		assertTrue(c.tags.isEmpty());
		sim.Add(ReaderTest.EPC1, 3);
		Thread.sleep(700);
		assertTrue(r.EndTagEvent());
		int n = c.tags.size();
		// EPC1 should be reported at least twice in 700 ms; the message shows status and count on
		// failure.
		assertTrue(c.status.toString() + n, n >= 2);
		assertArrayEquals(ReaderTest.EPC1, c.tags.get(0).EPC());
		Thread.sleep(300);
		assertEquals(n, c.tags.size());
		// Tag-event rounds deliver no status objects.
		assertTrue(c.status.isEmpty());
	}

	@Test
	public void temperatureOfSensorTags() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		// EPC2 has no temperature set and must not be reported.
		sim.Add(ReaderTest.EPC1, 1).temperature = 235;
		sim.Add(ReaderTest.EPC2, 1);
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_ONEANTS);
		Collector c = new Collector();
		r.addDataListener(c);
		r.ReadTagTemperature();
		assertEquals(1, c.tags.size());
		assertArrayEquals(ReaderTest.EPC1, c.tags.get(0).EPC());
		// 235 comes back as a two-byte word: high byte 0, low byte 235.
		assertArrayEquals(new byte[] { 0, (byte) 235 }, c.tags.get(0).Data());
	}

	@Test
	public void gpioSwitchedAntennas() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Comm_SetParam(ParamNames.Communication_isGpioCtrant, 2);
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		// Levels of outputs 1 and 2 per antenna, e.g. antenna 3 gives output 1 high and output 2
		// low.
		boolean[][] levels = { { false, true }, { true, true }, { true, false }, { false, false } };
		for (int ant = 1; ant <= 4; ant++) {
			r.paramSet(ParamNames.Reader_Tagop_Antenna, ant);
			assertEquals(levels[ant - 1][0], sim.Output(1));
			assertEquals(levels[ant - 1][1], sim.Output(2));
			// The getter reports 1 whatever antenna was set.
			assertEquals(1, r.paramGet(ParamNames.Reader_Tagop_Antenna));
		}
		r.paramSet(ParamNames.Reader_Radio_PortPowerList,
				new AntPower[] { new AntPower(1, 2000, 1800), new AntPower(2, 2500, 2500) });
		AntPower[] ap = (AntPower[]) r.paramGet(ParamNames.Reader_Radio_PortPowerList);
		// Antenna 2's entry reads back antenna 1's 2000, not its own 2500.
		assertEquals(2000, ap[1].readpower);
		assertEquals(1, ap[0].antid);
		assertEquals(2, ap[1].antid);
		r.paramSet(ParamNames.Reader_Perma_Radio_PortPowerList, new AntPower[] { new AntPower(1, 2000, 1800),
				new AntPower(2, 2100, 1900), new AntPower(3, 2200, 2000), new AntPower(4, 2300, 2100) });
		ap = (AntPower[]) r.paramGet(ParamNames.Reader_Perma_Radio_PortPowerList);
		assertEquals(2000, ap[1].readpower);
		assertEquals(1800, ap[1].writepower);
		assertEquals(1, ap[0].antid);
	}
}
