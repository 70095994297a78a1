/*
 * Exercises read plans and Gen2 and ISO 18000-6B tag memory operations against a SimulatedModule
 * with two Gen2 tags. setUp puts EPC1 and EPC2 on port 1, with 0x12 0x34 at the start of EPC2's
 * user memory. The tests check what the reader's calls changed through the returned Tag objects.
 * Run sets a one-antenna plan with an embedded operation and collects the tags from either Read or
 * an async listener, so the same checks cover both paths.
 */
package com.norrilin;

import devicesim.SimulatedModule;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/** Read plans and tag memory operations through Reader.Create and the stand-in. */
public class TagMemoryTest {

	static final byte[] EPC1 = ReaderTest.EPC1, EPC2 = ReaderTest.EPC2;
	SimulatedModule sim;
	SimulatedModule.Tag tag1, tag2;
	Reader r;

	@Before
	public void setUp() throws Exception {
		sim = new SimulatedModule("COM3");
		tag1 = sim.Add(EPC1, 1);
		tag2 = sim.Add(EPC2, 1);
		tag2.user[0] = 0x12;
		tag2.user[1] = 0x34;
		r = Reader.Create(sim, ReaderType.ReaderTypeE.M5E_NA7_FOURANTS);
	}

	/**
	 * Matches from bit 32 of the EPC bank, past the two words in front of the EPC, over the EPC's
	 * full length in bits.
	 */
	static Gen2.Gen2TagFilter Epc(byte[] epc) {
		return new Gen2.Gen2TagFilter(Gen2.MemBankE.EPC, 32, epc.length * 8, epc, false);
	}

	void Plan(ReadPlan p) throws ReaderException {
		r.paramSet(ParamNames.Reader_Read_Plan, p);
	}

	@Test
	public void readPlansFilterAndEmbeddedRead() throws Exception {
		SimpleReadPlan p = new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2, Epc(EPC2),
				new Gen2.ReadData(Gen2.MemBankE.USER, 0, 1), 1000);
		Plan(p);
		TagReadData[] tags = r.Read(200);
		assertEquals(1, tags.length);
		assertArrayEquals(EPC2, tags[0].EPC());
		assertArrayEquals(new byte[] { 0x12, 0x34 }, tags[0].Data());

		// The first plan inverts its EPC2 filter, so on antenna 1 it finds only EPC1. The second
		// plan reads antenna 2, where no tag is, so exactly one tag results.
		Plan(new MultiReadPlan(new SimpleReadPlan[] {
				new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2,
						new Gen2.Gen2TagFilter(Gen2.MemBankE.EPC, 32, EPC2.length * 8, EPC2, true), null, 500),
				new SimpleReadPlan(new int[] { 2 }, TagProtocol.TagProtocolE.Gen2, null, null, 500) }));
		tags = r.Read(200);
		assertEquals(1, tags.length);
		assertArrayEquals(EPC1, tags[0].EPC());
	}

	/** A plan on antenna 1 with an embedded operation, run by Read or by async reading: the tags reported. */
	TagReadData[] Run(TagOp op, boolean async) throws Exception {
		Plan(new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2, null, op, 1000));
		if (!async) {
			return r.Read(100);
		}
		// The collector gathers tags during 300 ms of async reading. Removing it afterwards keeps
		// a later Run from collecting into it too.
		EventTest.Collector c = new EventTest.Collector();
		r.addDataListener(c);
		r.AsyncStartReading(0);
		Thread.sleep(300);
		r.AsyncStopReading();
		r.removeDataListener(c);
		return c.tags.toArray(new TagReadData[0]);
	}

	@Test
	public void embeddedOperationsChangeTheTagsThePlanFinds() throws Exception {
		for (boolean async : new boolean[] { false, true }) {
			// Each pass starts from a fresh module, since the first pass kills tag2 and rewrites
			// its EPC. Moving tag1 to port 2 leaves tag2 as the only tag on antenna 1.
			setUp();
			tag1.port = 2;
			Gen2.WriteData wd = new Gen2.WriteData();
			wd.Bank = Gen2.MemBankE.USER;
			wd.WordAddress = 2;
			wd.Data = new short[] { 0x1111 };
			Run(wd, async);
			Gen2.BlockWrite bw = new Gen2.BlockWrite();
			bw.Bank = Gen2.MemBankE.USER;
			bw.WordPtr = 3;
			bw.WordCount = 1;
			bw.Data = new short[] { 0x2222 };
			Run(bw, async);
			// Word 2 is user bytes 4-5 and word 3 is bytes 6-7, so the two writes fill bytes 4 to
			// 7.
			assertArrayEquals(new byte[] { 0x11, 0x11, 0x22, 0x22 }, Arrays.copyOfRange(tag2.user, 4, 8));

			Gen2.BlockPermaLock bpl = new Gen2.BlockPermaLock();
			bpl.Bank = Gen2.MemBankE.USER;
			bpl.ReadLock = 1;
			bpl.BlockRange = 1;
			// Mask bit 0x4000 is the range's second block, so user word 1 becomes permanently
			// locked. The rerun with ReadLock 0 reads the lock bits back as 0x40 0x00.
			bpl.Mask = new short[] { 0x4000 };
			Run(bpl, async);
			bpl.ReadLock = 0;
			assertArrayEquals(new byte[] { 0x40, 0 }, Run(bpl, async)[0].Data());
			try {
				// With no filter the write reaches tag2, and its permanently locked word 1 refuses
				// it with status 0x0424.
				r.WriteTagMemWords(null, Gen2.MemBankE.USER, 1, new short[] { 1 });
				fail();
			} catch (OpFailedException e) {
				assertEquals(0x0424, e.GetInternalErrorCode());
			}

			tag2.Passwords(0x0BADCAFE, 0x01020304);
			Gen2.Lock lo = new Gen2.Lock();
			lo.AccessPassword = 0x01020304;
			// In the module's lock decoding, bit 0x0002 of mask and action locks the user bank, so
			// writes to tag2's user memory now need its access password.
			lo.Action = new Gen2.Gen2LockAction(0x0002, 0x0002);
			Run(lo, async);
			wd.Data = new short[] { 0x3333 };
			// The embedded write carries no access password and fails in the tag. The tag is still
			// reported, and user byte 4 keeps 0x11.
			assertArrayEquals(EPC2, Run(wd, async)[0].EPC());
			assertEquals(0x11, tag2.user[4]);

			Gen2.WriteTag wt = new Gen2.WriteTag();
			wt.Epc = new TagData(new byte[] { 0x11, 0x22 });
			Run(wt, async);
			assertArrayEquals(new byte[] { 0x11, 0x22 }, tag2.Epc());
			Gen2.Kill ki = new Gen2.Kill();
			ki.KillPassword = 0x0BADCAFE;
			Run(ki, async);
			assertTrue(tag2.killed);
			// tag1 sat on port 2 throughout, so it keeps its EPC and untouched user memory.
			assertFalse(tag1.killed);
			assertArrayEquals(EPC1, tag1.Epc());
			assertArrayEquals(new byte[64], tag1.user);
		}
	}

	@Test
	public void readMemoryOfEachBankWithAndWithoutFilter() throws Exception {
		short[] tid = r.ReadTagMemWords(null, Gen2.MemBankE.TID, 0, 2);
		assertArrayEquals(new short[] { (short) 0xE280, 0x1105 }, tid);
		assertArrayEquals(new short[] { 0x1234 }, r.ReadTagMemWords(Epc(EPC2), Gen2.MemBankE.USER, 0, 1));
		// EPC-bank word 2 is the first word of the EPC; word 1 is the PC.
		assertArrayEquals(new short[] { 0x3008 }, r.ReadTagMemWords(Epc(EPC1), Gen2.MemBankE.EPC, 2, 1));
		// Reserved words 0 and 1 hold the kill password, which is zero because none was set.
		assertArrayEquals(new short[] { 0, 0 }, r.ReadTagMemWords(Epc(EPC1), Gen2.MemBankE.RESERVED, 0, 2));
		assertArrayEquals(new byte[] { 0x34 }, r.ReadTagMemBytes(Epc(EPC2), Gen2.MemBankE.USER, 1, 1));
		try {
			// The TID holds 8 bytes, or 4 words, so reading 10 words from word 2 overruns it and
			// gives status 0x0423.
			r.ReadTagMemWords(null, Gen2.MemBankE.TID, 2, 10);
			fail();
		} catch (OpFailedException e) {
			assertEquals(0x0423, e.GetInternalErrorCode());
		}
	}

	@Test
	public void writtenMemoryReadsBack() throws Exception {
		for (Gen2.WriteModeE mode : Gen2.WriteModeE.values()) {
			r.paramSet(ParamNames.Reader_Gen2_WriteMode, mode);
			r.WriteTagMemWords(Epc(EPC1), Gen2.MemBankE.USER, 2, new short[] { 0x0102, 0x0304 });
			assertArrayEquals(new short[] { 0x0102, 0x0304 }, r.ReadTagMemWords(Epc(EPC1), Gen2.MemBankE.USER, 2, 2));
		}
		// Byte 5 is the low byte of word 2, so 0x0102 becomes 0x0155.
		r.WriteTagMemBytes(Epc(EPC1), Gen2.MemBankE.USER, 5, new byte[] { 0x55 });
		assertArrayEquals(new short[] { 0x0155, 0x0304 }, r.ReadTagMemWords(Epc(EPC1), Gen2.MemBankE.USER, 2, 2));
	}

	@Test
	public void initTagChangesTheEpc() throws Exception {
		byte[] epc = { 1, 2, 3, 4 };
		r.InitTag(Epc(EPC1), new TagData(epc));
		Plan(new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2, null, null, 1000));
		TagReadData[] tags = r.Read(100);
		assertArrayEquals(epc, tags[0].EPC());
		// Word 1 is the PC. A 4-byte EPC is 2 words, held in the PC's top five bits, which gives
		// 0x1000.
		assertArrayEquals(new short[] { 0x1000 }, r.ReadTagMemWords(Epc(epc), Gen2.MemBankE.EPC, 1, 1));
	}

	@Test
	public void lockedBankRefusesWriteWithoutAccessPassword() throws Exception {
		tag1.Passwords(0, 0x0A0B0C0D);
		// The lock and the first write carry the access password through
		// Reader_Gen2_AccessPassword. Resetting it to 0 below makes the second write fail.
		r.paramSet(ParamNames.Reader_Gen2_AccessPassword, new Gen2.Gen2Password(0x0A0B0C0D));
		r.LockTag(Epc(EPC1), new Gen2.Gen2LockAction(0x0002, 0x0002));
		r.WriteTagMemWords(Epc(EPC1), Gen2.MemBankE.USER, 0, new short[] { 7 });
		r.paramSet(ParamNames.Reader_Gen2_AccessPassword, new Gen2.Gen2Password(0));
		try {
			r.WriteTagMemWords(Epc(EPC1), Gen2.MemBankE.USER, 0, new short[] { 8 });
			fail();
		} catch (OpFailedException e) {
			assertEquals(0x0424, e.GetInternalErrorCode());
		}
		assertArrayEquals(new short[] { 7 }, r.ReadTagMemWords(Epc(EPC1), Gen2.MemBankE.USER, 0, 1));
	}

	@Test
	public void iso6bLockRefusesWriteOfTheLockedByte() throws Exception {
		SimulatedModule.Tag t = sim.Add(new byte[] { (byte) 0xE0, 0, 0, 0, 0, 0, 0, 9 }, 1);
		t.iso6b = true;
		ISO180006B.ISO6BTagFilter id = new ISO180006B.ISO6BTagFilter(new byte[] { (byte) 0xE0, 0, 0, 0, 0, 0, 0, 9 });
		r.paramSet(ParamNames.Reader_Tagop_Protocol, TagProtocol.TagProtocolE.ISO18000_6B);
		// Locking byte 20 leaves bytes 18 and 19 writable but refuses a write that starts at 20.
		r.LockTag(id, new ISO180006B.LockAction(20));
		r.WriteTagMemBytes(id, Gen2.MemBankE.USER, 18, new byte[] { 1, 2 });
		try {
			r.WriteTagMemBytes(id, Gen2.MemBankE.USER, 20, new byte[] { 1, 2 });
			fail();
		} catch (OpFailedException e) {
			assertEquals(0x0424, e.GetInternalErrorCode());
		}
	}

	@Test
	public void killedTagNoLongerAnswers() throws Exception {
		tag1.Passwords(0x12345678, 0);
		try {
			// A wrong kill password gives status 0x040C and leaves the tag alive.
			r.KillTag(Epc(EPC1), 0x1111);
			fail();
		} catch (OpFailedException e) {
			assertEquals(0x040C, e.GetInternalErrorCode());
		}
		r.KillTag(Epc(EPC1), 0x12345678);
		Plan(new SimpleReadPlan(new int[] { 1 }, TagProtocol.TagProtocolE.Gen2, null, null, 1000));
		TagReadData[] tags = r.Read(100);
		assertEquals(1, tags.length);
		assertArrayEquals(EPC2, tags[0].EPC());
	}

	@Test
	public void tagOpsUseTheTagopAntenna() throws Exception {
		// This tag is the only one on port 2, so with the tagop antenna set to 2 an unfiltered
		// read reaches it and returns its EPC 09 09 as word 2.
		sim.Add(new byte[] { 9, 9 }, 2);
		r.paramSet(ParamNames.Reader_Tagop_Antenna, 2);
		assertArrayEquals(new short[] { 0x0909 }, r.ReadTagMemWords(null, Gen2.MemBankE.EPC, 2, 1));
	}
}
