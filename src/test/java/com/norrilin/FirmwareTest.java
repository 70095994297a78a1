/*
 * Loads firmware into a SimulatedModule through Reader and through SLBthReader directly, checking
 * the written image, that the module leaves its bootloader, and the progress and finish events.
 * After a failed load the module stays in the bootloader. Read then restarts the application while
 * still throwing the module's error. BootApp restores normal reading.
 */
package com.norrilin;

import com.zenmelio.SLBthReader;
import devicesim.SimulatedModule;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Firmware load with progress, BootApp, and Read's restart of the application. */
public class FirmwareTest {

	/**
	 * Bytes follow i * 7 + 3, so a dropped or shifted byte breaks the image comparison; the file
	 * is deleted at exit.
	 */
	static File Firmware(int length) throws Exception {
		byte[] image = new byte[length];
		for (int i = 0; i < length; i++)
			image[i] = (byte) (i * 7 + 3);
		File f = File.createTempFile("firmware", ".bin");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(image);
		out.close();
		return f;
	}

	static byte[] Bytes(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	@Test
	public void firmwareLoadReportsProgressAndWritesTheImage() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		EventTest.Collector c = new EventTest.Collector();
		r.addDataListener(c);
		File fw = Firmware(300);
		r.FirmwareLoad(fw.getPath());
		assertArrayEquals(Bytes(fw), sim.Image());
		assertFalse(sim.InBootloader());
		// For 300 bytes the progress is 128/300 ≈ 0.427, then 256/300 ≈ 0.853, then 1, then the
		// finish text.
		assertEquals(Arrays.<Object>asList(128f / 300, 256f / 300, 1f, "Update finish:successful"), c.status);
		assertTrue(c.tags.isEmpty());
	}

	@Test
	public void badFirmwareFailsAndReadRestartsTheApplication() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		sim.Add(ReaderTest.EPC1, 1);
		Reader r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
		try {
			r.FirmwareLoad(new File("no-such-firmware.bin").getPath());
			fail();
		} catch (ReaderException e) {
			// A missing file is reported with its name in the message.
			assertTrue(e.GetMessage().contains("no-such-firmware.bin"));
		}
		try {
			// A 301-byte image fails with UNDEFINE_EORROR and leaves the bootloader running.
			r.FirmwareLoad(Firmware(301).getPath());
			fail();
		} catch (ReaderException e) {
			assertEquals(ReaderException.ERROR.UNDEFINE_EORROR, e.error);
		}
		assertTrue(sim.InBootloader());
		int[] codes = { 0x0505, 0x0101 };
		for (int code : codes) {
			// Only 0x0505 is injected; for 0x0101 failWith stays 0, so that code must come from
			// the module itself.
			sim.failWith = code == 0x0505 ? code : 0;
			try {
				r.Read(100);
				fail();
			} catch (OpFailedException e) {
				assertEquals(code, e.GetInternalErrorCode());
			}
			// Read throws, yet the module has left the bootloader.
			assertFalse(sim.InBootloader());
			sim.failWith = 0;
			// A raw SLBthReader command 0x09 goes straight to the module, then Comm_Clear empties
			// the link.
			sim.Comm_Write(new SLBthReader().Build_CustomCmds(0x09, new Byte[0]), 0, 5);
			sim.Comm_Clear();
		}
		r.BootApp();
		assertEquals(1, r.Read(100).length);
	}

	@Test
	public void firmwareLoad5104() throws Exception {
		SimulatedModule sim = new SimulatedModule("COM3");
		SLBthReader slb = new SLBthReader(sim);
		final List<Object> events = new ArrayList<Object>();
		EventSourceObject eso = new EventSourceObject();
		eso.addDataEventListener(new DataEventListener() {
			@Override
			public void fireCusEvent(DataEvent e) {
				events.add(e.getSource());
			}
		});
		File fw = Firmware(128);
		// A 128-byte image gives a single progress value of 1 before the finish text, and APP_SIGN
		// afterwards reads 0.
		slb.FirmwareLoad_5104(fw.getPath(), eso);
		assertArrayEquals(Bytes(fw), sim.Image());
		assertFalse(sim.InBootloader());
		assertEquals(Arrays.<Object>asList(1f, "Update finish:successful"), events);
		assertEquals(0, slb.ParamGet(SLBthReader.ADDRESS.APP_SIGN).GetValue());
	}
}
