/*
 * Adapts this package's Reader operations onto a com.zenmelio.Reader held in tmReader, which
 * InitMrdr creates, attaches an event listener to and connects; most other methods dereference
 * tmReader directly, so they depend on that having happened. Enum values cross between the two
 * APIs through paired HashMaps built in the constructor, and filters, lock actions, tag
 * operations, GPIO pins and read results go through the overloaded Convert_Type methods.
 * InitParams registers one get/set action per parameter name, each forwarding to tmReader.paramGet
 * or paramSet under the same key. Each caught module exception is passed to Convert_Type, which
 * rethrows it as this package's exception type. Module tag events are rebuilt as TagReadData
 * arrays and republished on eso.
 */
package com.norrilin;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.communication.inf.CommunicationType;
import com.zenmelio.Iso180006b;
import com.zenmelio.ReaderCodeException;
import com.zenmelio.SLBthReader;
import com.zenmelio.SerialReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts the module-level Reader API onto com.zenmelio.Reader. Enums and data types are
 * translated in both directions, and module exceptions are converted to this package's exceptions.
 */
public class ZenmeLioReader extends Reader {

	/**
	 * Stays null until InitMrdr assigns it. DisConnect tests for null, but the other methods and
	 * parameter actions call it without a check, so they must run after a successful InitMrdr.
	 */
	com.zenmelio.Reader tmReader = null;
	/**
	 * Receives everything the listener built in InitMrdr publishes: converted tag arrays, error
	 * message strings, and String or Float status events. Eobject hands this same instance to
	 * callers.
	 */
	EventSourceObject eso = new EventSourceObject();
	/**
	 * Wall-clock milliseconds recorded right after an asynchronous read starts. The async branch
	 * of the event listener adds it to each tag's Timestamp. For example, a tag timestamp of 250
	 * with a base of 1000000 is reported as 1000250. Before the first async start it is 0, so
	 * timestamps pass through unchanged.
	 */
	long baseTime_tm;

	/**
	 * Each ...ToZenmelioMap has an inverse ...ToModuleMap filled in the constructor. A new enum
	 * value needs entries in both, or the lookup returns null.
	 */
	Map<Gen2.DivideRatioE,com.zenmelio.Gen2.DivideRatio> DivideRatioToZenmelioMap = new HashMap<Gen2.DivideRatioE,com.zenmelio.Gen2.DivideRatio>();
	Map<Gen2.MemBankE,com.zenmelio.Gen2.Bank> BankToZenmelioMap;
	Map<Gen2.SessionE,com.zenmelio.Gen2.Session> SessionToZenmelioMap;
	Map<Gen2.TagEncodingE,com.zenmelio.Gen2.TagEncoding> TagEncodingToZenmelioMap;
	Map<Gen2.TargetE,com.zenmelio.Gen2.Target> TargetToZenmelioMap;
	Map<Gen2.WriteModeE,com.zenmelio.Gen2.WriteMode> WriteModeToZenmelioMap;
	Map<Region.RegionE,com.zenmelio.Reader.Region> RegionToZenmelioMap;
	Map<TagProtocol.TagProtocolE,com.zenmelio.TagProtocol> TagProtocolToZenmelioMap;
	Map<Gen2.TariE,com.zenmelio.Gen2.Tari> TariToZenmelioMap; 
	
	/**
	 * These nine inverse maps stay null until the constructor assigns them. Only the parameter Get
	 * actions read them, to turn a value reported by the module back into this package's enum.
	 */
	Map<com.zenmelio.Gen2.DivideRatio,Gen2.DivideRatioE> DivideRatioToModuleMap;
	Map<com.zenmelio.Gen2.Bank,Gen2.MemBankE> BankToModuleMap;
	Map<com.zenmelio.Gen2.Session,Gen2.SessionE> SessionToModuleMap;
	Map<com.zenmelio.Gen2.TagEncoding,Gen2.TagEncodingE> TagEncodingToModuleMap;
	Map<com.zenmelio.Gen2.Target,Gen2.TargetE> TargetToModuleMap;
	Map<com.zenmelio.Gen2.WriteMode,Gen2.WriteModeE> WriteModeToModuleMap;
	Map<com.zenmelio.Reader.Region,Region.RegionE> RegionToModuleMap;
	Map<com.zenmelio.TagProtocol,TagProtocol.TagProtocolE> TagProtocolToModuleMap;
	Map<com.zenmelio.Gen2.Tari,Gen2.TariE> TariToModuleMap;
	
	
	/**
	 * Builds each forward map and its inverse entry by entry. InitParams runs last, after every
	 * map exists. The actions it registers read these maps only when they are invoked, not while
	 * they are registered.
	 */
	public ZenmeLioReader(){
		
		DivideRatioToZenmelioMap.put(Gen2.DivideRatioE.DR64_3, com.zenmelio.Gen2.DivideRatio.DR64_3);
		DivideRatioToZenmelioMap.put(Gen2.DivideRatioE.DR8, com.zenmelio.Gen2.DivideRatio.DR8);
		
		BankToZenmelioMap =new HashMap<Gen2.MemBankE,com.zenmelio.Gen2.Bank> ();

		// The Bank map serves tag filters, tag operations and the memory read/write methods. Those
		// methods send the mapped value's ordinal, not the enum itself.
		BankToZenmelioMap.put(Gen2.MemBankE.EPC, com.zenmelio.Gen2.Bank.EPC);
		BankToZenmelioMap.put(Gen2.MemBankE.RESERVED, com.zenmelio.Gen2.Bank.RESERVED);
		BankToZenmelioMap.put(Gen2.MemBankE.TID, com.zenmelio.Gen2.Bank.TID);
		BankToZenmelioMap.put(Gen2.MemBankE.USER, com.zenmelio.Gen2.Bank.USER);
		
		SessionToZenmelioMap =new HashMap<Gen2.SessionE,com.zenmelio.Gen2.Session> ();
		// The enum names differ between the two APIs: Session0..Session3 here correspond to S0..S3
		// in the module.
		SessionToZenmelioMap.put(Gen2.SessionE.Session0, com.zenmelio.Gen2.Session.S0);
		SessionToZenmelioMap.put(Gen2.SessionE.Session1, com.zenmelio.Gen2.Session.S1);
		SessionToZenmelioMap.put(Gen2.SessionE.Session2, com.zenmelio.Gen2.Session.S2);
		SessionToZenmelioMap.put(Gen2.SessionE.Session3, com.zenmelio.Gen2.Session.S3);
		
		TagEncodingToZenmelioMap =new HashMap<Gen2.TagEncodingE,com.zenmelio.Gen2.TagEncoding> ();
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.FM0, com.zenmelio.Gen2.TagEncoding.FM0);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.M2, com.zenmelio.Gen2.TagEncoding.M2);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.M4, com.zenmelio.Gen2.TagEncoding.M4);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.M8, com.zenmelio.Gen2.TagEncoding.M8);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.PROFILE0, com.zenmelio.Gen2.TagEncoding.PROFILE0);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.PROFILE1, com.zenmelio.Gen2.TagEncoding.PROFILE1);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.PROFILE2, com.zenmelio.Gen2.TagEncoding.PROFILE2);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.PROFILE3, com.zenmelio.Gen2.TagEncoding.PROFILE3);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.PROFILE4, com.zenmelio.Gen2.TagEncoding.PROFILE4);
		TagEncodingToZenmelioMap.put(Gen2.TagEncodingE.PROFILE5, com.zenmelio.Gen2.TagEncoding.PROFILE5);
		
		TargetToZenmelioMap =new HashMap<Gen2.TargetE,com.zenmelio.Gen2.Target> ();
		TargetToZenmelioMap.put(Gen2.TargetE.A, com.zenmelio.Gen2.Target.A);
		TargetToZenmelioMap.put(Gen2.TargetE.AB, com.zenmelio.Gen2.Target.AB);
		TargetToZenmelioMap.put(Gen2.TargetE.B, com.zenmelio.Gen2.Target.B);
		TargetToZenmelioMap.put(Gen2.TargetE.BA, com.zenmelio.Gen2.Target.BA);
		
		WriteModeToZenmelioMap =new HashMap<Gen2.WriteModeE,com.zenmelio.Gen2.WriteMode> ();
		WriteModeToZenmelioMap.put(Gen2.WriteModeE.BLOCK_ONLY, com.zenmelio.Gen2.WriteMode.BLOCK_ONLY);
		WriteModeToZenmelioMap.put(Gen2.WriteModeE.WORD_ONLY, com.zenmelio.Gen2.WriteMode.WORD_ONLY);
		
		// Region names are translated rather than copied: China goes to PRC, China2 to PRC2,
		// Europe1 to EU, Europe2 to EU2, Europe3 to EU3 and Korea to KR. RegionToModuleMap below
		// holds the same nine pairs in reverse.
		RegionToZenmelioMap =new HashMap<Region.RegionE,com.zenmelio.Reader.Region> ();
		RegionToZenmelioMap.put(Region.RegionE.China, com.zenmelio.Reader.Region.PRC);
		RegionToZenmelioMap.put(Region.RegionE.Europe1, com.zenmelio.Reader.Region.EU);
		RegionToZenmelioMap.put(Region.RegionE.Europe2, com.zenmelio.Reader.Region.EU2);
		RegionToZenmelioMap.put(Region.RegionE.Europe3, com.zenmelio.Reader.Region.EU3);
		RegionToZenmelioMap.put(Region.RegionE.Korea, com.zenmelio.Reader.Region.KR);
		RegionToZenmelioMap.put(Region.RegionE.NA, com.zenmelio.Reader.Region.NA);
		RegionToZenmelioMap.put(Region.RegionE.IN, com.zenmelio.Reader.Region.IN);
		RegionToZenmelioMap.put(Region.RegionE.China2, com.zenmelio.Reader.Region.PRC2);
		RegionToZenmelioMap.put(Region.RegionE.OPEN, com.zenmelio.Reader.Region.OPEN);
		
		
		TagProtocolToZenmelioMap =new HashMap<TagProtocol.TagProtocolE,com.zenmelio.TagProtocol> ();
		// Only two protocols are mapped. A read plan or tag-op protocol outside these two reaches
		// the module as null.
		TagProtocolToZenmelioMap.put(TagProtocol.TagProtocolE.Gen2, com.zenmelio.TagProtocol.GEN2);
		TagProtocolToZenmelioMap.put(TagProtocol.TagProtocolE.ISO18000_6B, com.zenmelio.TagProtocol.ISO180006B);
		
		TariToZenmelioMap =new HashMap<Gen2.TariE,com.zenmelio.Gen2.Tari> ();
		TariToZenmelioMap.put(Gen2.TariE.TARI_12_5US, com.zenmelio.Gen2.Tari.TARI_12_5US);
		TariToZenmelioMap.put(Gen2.TariE.TARI_25US, com.zenmelio.Gen2.Tari.TARI_25US);
		TariToZenmelioMap.put(Gen2.TariE.TARI_6_25US, com.zenmelio.Gen2.Tari.TARI_6_25US);
		
		DivideRatioToModuleMap =new HashMap<com.zenmelio.Gen2.DivideRatio,Gen2.DivideRatioE>();
		BankToModuleMap =new HashMap<com.zenmelio.Gen2.Bank,Gen2.MemBankE>();
		SessionToModuleMap =new HashMap<com.zenmelio.Gen2.Session,Gen2.SessionE>();
		TagEncodingToModuleMap =new HashMap<com.zenmelio.Gen2.TagEncoding,Gen2.TagEncodingE>();
		TargetToModuleMap =new HashMap<com.zenmelio.Gen2.Target,Gen2.TargetE>();
		WriteModeToModuleMap =new HashMap<com.zenmelio.Gen2.WriteMode,Gen2.WriteModeE>();
		RegionToModuleMap =new HashMap<com.zenmelio.Reader.Region,Region.RegionE>();
		TagProtocolToModuleMap =new HashMap<com.zenmelio.TagProtocol,TagProtocol.TagProtocolE>();
		TariToModuleMap =new HashMap<com.zenmelio.Gen2.Tari,Gen2.TariE>();
		
		DivideRatioToModuleMap.put(com.zenmelio.Gen2.DivideRatio.DR64_3, Gen2.DivideRatioE.DR64_3);
		DivideRatioToModuleMap.put(com.zenmelio.Gen2.DivideRatio.DR8, Gen2.DivideRatioE.DR8);
		
		BankToModuleMap.put(com.zenmelio.Gen2.Bank.EPC, Gen2.MemBankE.EPC);
		BankToModuleMap.put(com.zenmelio.Gen2.Bank.RESERVED, Gen2.MemBankE.RESERVED);
		BankToModuleMap.put(com.zenmelio.Gen2.Bank.TID, Gen2.MemBankE.TID);
		BankToModuleMap.put(com.zenmelio.Gen2.Bank.USER, Gen2.MemBankE.USER);
		
		SessionToModuleMap.put(com.zenmelio.Gen2.Session.S0, Gen2.SessionE.Session0);
		SessionToModuleMap.put(com.zenmelio.Gen2.Session.S1, Gen2.SessionE.Session1);
		SessionToModuleMap.put(com.zenmelio.Gen2.Session.S2, Gen2.SessionE.Session2);
		SessionToModuleMap.put(com.zenmelio.Gen2.Session.S3, Gen2.SessionE.Session3);
		
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.FM0, Gen2.TagEncodingE.FM0);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.M2, Gen2.TagEncodingE.M2);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.M4, Gen2.TagEncodingE.M4);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.M8, Gen2.TagEncodingE.M8);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.PROFILE0, Gen2.TagEncodingE.PROFILE0);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.PROFILE1, Gen2.TagEncodingE.PROFILE1);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.PROFILE2, Gen2.TagEncodingE.PROFILE2);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.PROFILE3, Gen2.TagEncodingE.PROFILE3);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.PROFILE4, Gen2.TagEncodingE.PROFILE4);
		TagEncodingToModuleMap.put(com.zenmelio.Gen2.TagEncoding.PROFILE5, Gen2.TagEncodingE.PROFILE5);
		
		TargetToModuleMap.put(com.zenmelio.Gen2.Target.A, Gen2.TargetE.A);
		TargetToModuleMap.put(com.zenmelio.Gen2.Target.AB, Gen2.TargetE.AB);
		TargetToModuleMap.put(com.zenmelio.Gen2.Target.B, Gen2.TargetE.B);
		TargetToModuleMap.put(com.zenmelio.Gen2.Target.BA, Gen2.TargetE.BA);
		
		WriteModeToModuleMap.put(com.zenmelio.Gen2.WriteMode.BLOCK_ONLY, Gen2.WriteModeE.BLOCK_ONLY);
		WriteModeToModuleMap.put(com.zenmelio.Gen2.WriteMode.WORD_ONLY, Gen2.WriteModeE.WORD_ONLY);
		
		
		// Reverse of the region table above, so a Region.RegionE read back through
		// Reader_Region_Id matches the value that was set.
		RegionToModuleMap.put(com.zenmelio.Reader.Region.EU, Region.RegionE.Europe1);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.EU2, Region.RegionE.Europe2);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.EU3, Region.RegionE.Europe3);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.KR, Region.RegionE.Korea);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.NA, Region.RegionE.NA);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.PRC, Region.RegionE.China);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.IN, Region.RegionE.IN);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.OPEN, Region.RegionE.OPEN);
		RegionToModuleMap.put(com.zenmelio.Reader.Region.PRC2, Region.RegionE.China2);
		
		
		TagProtocolToModuleMap.put(com.zenmelio.TagProtocol.GEN2, TagProtocol.TagProtocolE.Gen2);
		TagProtocolToModuleMap.put(com.zenmelio.TagProtocol.ISO180006B, TagProtocol.TagProtocolE.ISO18000_6B);
		
		TariToModuleMap.put(com.zenmelio.Gen2.Tari.TARI_12_5US, Gen2.TariE.TARI_12_5US);
		TariToModuleMap.put(com.zenmelio.Gen2.Tari.TARI_25US, Gen2.TariE.TARI_25US);
		TariToModuleMap.put(com.zenmelio.Gen2.Tari.TARI_6_25US, Gen2.TariE.TARI_6_25US);
		
	
		InitParams();
	}
	
	/**
	 * Picks the target exception by substring tests on the runtime class name, tried in the order
	 * written. Every specific name also contains "ReaderException", so the final branch has to
	 * stay last; moved up, it would catch every subtype. For example, a
	 * com.zenmelio.ReaderCommException becomes a CommunicationException with PORT_OP_EORROR and
	 * the module's message. If the class name contains none of the substrings, the method returns
	 * without throwing.
	 */
	private void Convert_Type(com.zenmelio.ReaderException tmrex) throws ReaderException{
		   if (tmrex.getClass().getName().contains("ReaderCodeException")){
			   // Only code exceptions carry a status code. It is classified by Get_ERROR and also
			   // passed to OpFailedException as the second argument. read__ later compares that
			   // value through GetInternalErrorCode.
			   int code = ((ReaderCodeException)tmrex).getCode();
				   throw new OpFailedException(Get_ERROR(code),code,tmrex.getMessage());
			   
		   }  
		   else if (tmrex.getClass().getName().contains("ReaderCommException")){
			   throw new CommunicationException(ReaderException.ERROR.PORT_OP_EORROR, tmrex.getMessage());
		   }
		   else if (tmrex.getClass().getName().contains("ReaderParseException")){
			   // A parse failure keeps no message from the module. The fixed text "need_reset"
			   // replaces it.
			   throw new CommunicationException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"need_reset") ;
		   }
		   else if (tmrex.getClass().getName().contains("ReaderFatalException")){
			   throw new SeriousException(ReaderException.ERROR.SERIOUS_EORROR, tmrex.getMessage());
		   }
		   else if (tmrex.getClass().getName().contains("ReaderException")){
			   throw new ReaderException(ReaderException.ERROR.UNDEFINE_EORROR, tmrex.getMessage());
			   
		   }
		   
	   }
	// Maps a module status code to an error category
	private ReaderException.ERROR Get_ERROR(int code){
		// Groups ranges of codes by their high byte, with exceptions listed one by one. For
		// example, 0x0302 returns HARDWAREALERT_EORROR and 0x0409 returns OPFAILED_EORROR. 0x040D
		// is not listed, so it falls to default and returns UNDEFINE_EORROR; so does any code
		// outside the listed cases.
		switch(code)
		   {
		   case 0x0100:
		   case 0x0101:
		   case 0x0102:
		   case 0x0103:
		   case 0x0104:
		   case 0x0105:
		   case 0x0106:
		   case 0x0109:
		   case 0x010A:
		   case 0x0200:
		   case 0x0201:
			   return ReaderException.ERROR.COMMUNICATION_DATA_EORROR;

		   case 0x0300:
		   case 0x0301:
			   return ReaderException.ERROR.COMMUNICATION_DATA_EORROR;

		   case 0x0302:
		   case 0x0303:
		   case 0x0304:
		   case 0x0305:
		   case 0x0306:
			   return ReaderException.ERROR.HARDWAREALERT_EORROR;

		   case 0x0400:
		   case 0x0401:
		   case 0x0402:
		   case 0x0403:
		   case 0x0404:
		   case 0x0405:
		   case 0x0406:
		   case 0x0407:
		   case 0x0408:
		   case 0x0409:
		   case 0x040A:
		   case 0x040B:
		   case 0x040C:
		   case 0x040E:
		   case 0x040F:
		   case 0x0420:
		   case 0x0423:
		   case 0x0424:
		   case 0x042B:
		   case 0x042F:
		   case 0x0430:
			   return ReaderException.ERROR.OPFAILED_EORROR;

		   case 0x7F00:
		   case 0x7F01:
			   return ReaderException.ERROR.SERIOUS_EORROR;

		   case 0x0500:
		   case 0x0501:
		   case 0x0502:
		   case 0x0503:
		   case 0x0504:
		   case 0x0505:
			   return ReaderException.ERROR.HARDWAREALERT_EORROR;

		   case 0x0600:
		   case 0x0601:
		   case 0x0602:
		   case 0x0603:
			   return ReaderException.ERROR.TAG_EORROR;

		default:
			return ReaderException.ERROR.UNDEFINE_EORROR;
		   }
	}
	
	/**
	 * Matches on the exact runtime class name, so a subclass of either filter type matches neither
	 * branch. A Gen2 filter becomes a Select built from its invert flag, mapped bank, bit address,
	 * length and data, in that order. An ISO 18000-6B filter becomes Iso180006b.TagData holding
	 * its data. Any other filter type yields null, the same value callers pass when no filter is
	 * given.
	 */
	private com.zenmelio.TagFilter Convert_Type(TagFilter tf){
		com.zenmelio.TagFilter tmtf=null;
		if(tf.getClass().getName().equals("com.norrilin.Gen2$Gen2TagFilter")){
			Gen2.Gen2TagFilter g2tf=(Gen2.Gen2TagFilter)tf;
			// GetAttribe is cast to MemBankE before the lookup, so a Gen2 filter must hold a
			// memory-bank value there.
			com.zenmelio.Gen2.Bank	tmbank=BankToZenmelioMap.get((Gen2.MemBankE)g2tf.GetAttribe());
			tmtf=new com.zenmelio.Gen2.Select(g2tf.Invert(),tmbank,g2tf.Filteraddress(),g2tf.Filterlength(),g2tf.FilterData());
		}
		else if(tf.getClass().getName().equals("com.norrilin.ISO180006B$ISO6BTagFilter")){
			ISO180006B.ISO6BTagFilter isotf=(ISO180006B.ISO6BTagFilter)tf;
			tmtf=new Iso180006b.TagData(isotf.data);
		}
		return tmtf;
	}
	/**
	 * Only the EPC is carried over; td must be non-null because it is dereferenced directly.
	 */
	private com.zenmelio.TagData Convert_Type(TagData td){
		return new com.zenmelio.TagData(td.Epc());
	}
	/**
	 * Only the Gen2 lock action is identified by exact class name. Every other action is cast to
	 * ISO180006B.LockAction, so a third kind of action throws ClassCastException here, and only
	 * the ISO address is transferred.
	 */
	private com.zenmelio.TagLockAction Convert_Type(TagLockAction tla){
		com.zenmelio.TagLockAction tmtla;
		
		if(tla.getClass().getName().equals("com.norrilin.Gen2$Gen2LockAction")){
			Gen2.Gen2LockAction g2la=(Gen2.Gen2LockAction)tla;
			tmtla=new com.zenmelio.Gen2.LockAction(g2la.mask, g2la.action);
		}
		else {
			ISO180006B.LockAction isola=(ISO180006B.LockAction)tla;
			tmtla=new Iso180006b.LockAction(isola.address);
		}
		return tmtla;
	}
	
	private TagReadData Convert_Type(com.zenmelio.TagReadData tmtrd) throws ReaderException{
		// Copies the tag's EPC bytes, antenna, read count, RSSI, frequency, time and extra data
		// into this package's TagReadData, in that order. The constructor may throw
		// ReaderException, which propagates to read__.
		return new TagReadData(tmtrd.getTag().epcBytes(), tmtrd.getAntenna(), tmtrd.getReadCount(), tmtrd.getRssi(), tmtrd.getFrequency(), tmtrd.getTime(), tmtrd.getData());
		
	}
	
	private GPioPin Convert_Type(com.zenmelio.Reader.GpioPin tmgp)
	{
		// GPIO pins translate one to one: pin id and level in both directions.
		return new GPioPin(tmgp.id, tmgp.high);
	}
	private com.zenmelio.Reader.GpioPin Convert_Type(GPioPin gpin)
	{
		return new com.zenmelio.Reader.GpioPin(gpin.ID(), gpin.High());
	}
	
	/**
	 * Uses an instanceof chain, so subclasses of these operations also match. Any operation not
	 * listed, including every ISO 18000-6B operation, returns null. The read plan passes that null
	 * on to the module as the tag operation.
	 */
	private com.zenmelio.TagOp Convert_Type(TagOp top){
		if(top instanceof Gen2.BlockPermaLock)
		{
			Gen2.BlockPermaLock   bpl= (Gen2.BlockPermaLock ) top;
			return new com.zenmelio.Gen2.BlockPermaLock(BankToZenmelioMap.get(bpl.Bank),
					bpl.ReadLock , bpl.BlockPtr , bpl.BlockRange, bpl.Mask);
		}
		else if(top instanceof Gen2.BlockWrite)
		{
			Gen2.BlockWrite  bw= (Gen2.BlockWrite  ) top;
			return new com.zenmelio.Gen2.BlockWrite(BankToZenmelioMap.get(bw.Bank),
					 bw.WordPtr , bw.WordCount, bw.Data);
		}
		else if(top instanceof Gen2.Kill)
		{
			Gen2.Kill   ki= (Gen2.Kill   ) top;
			return new com.zenmelio.Gen2.Kill(ki.KillPassword );
		}
		else if(top instanceof Gen2.Lock)
		{
			Gen2.Lock   lo= (Gen2.Lock   ) top;
			
			// Reuses the lock-action converter and casts its result to the Gen2 type. A Lock
			// holding an ISO action therefore throws ClassCastException here.
			return new com.zenmelio.Gen2.Lock(lo.AccessPassword, (com.zenmelio.Gen2.LockAction)Convert_Type(lo.Action));
		}
		else if(top instanceof Gen2.ReadData)
		{
			Gen2.ReadData   rd= (Gen2.ReadData   ) top;
			// Len is narrowed to a byte. Values 0..127 keep their value, but 200, for instance,
			// arrives as -56.
			return new com.zenmelio.Gen2.ReadData(BankToZenmelioMap.get(rd.Bank),
					 rd.WordAddress, (byte)rd.Len);
		}
		else if(top instanceof Gen2.WriteData)
		{
			Gen2.WriteData   wd= (Gen2.WriteData   ) top;
			return new com.zenmelio.Gen2.WriteData(BankToZenmelioMap.get(wd.Bank),
					 wd.WordAddress , wd.Data);
		}
		else if(top instanceof Gen2.WriteTag)
		{
			Gen2.WriteTag   wt= (Gen2.WriteTag   ) top;
			// Only the EPC of the embedded TagData is taken; it is rewrapped as a Gen2 TagData for
			// the module.
			return new com.zenmelio.Gen2.WriteTag(new com.zenmelio.Gen2.TagData(wt.Epc.Epc()));
		}
		return null;
		
	}
	
	/**
	 * Destroys the module reader but leaves tmReader assigned. A second call destroys the same
	 * instance again, and later operations still reach the destroyed object.
	 */
	@Override
	public void DisConnect() {
		if (tmReader != null){
			tmReader.destroy();
			
		}
		
	}

	@Override
	protected void InitMrdr(ReaderType.ReaderTypeE type,
			Communication comm) throws ReaderException {
		
		try {
			String  path=comm.Comm_GetAddr();
			// An address ending in "com" and a port number, in any case, is a serial port. This
			// check comes before the type test, so an M45_FOURANTS reader on such a port also gets
			// the eapi URI and a baud rate; a host name such as reader.example.com does not.
			if( path.toLowerCase().matches(".*com\\d+") ){
				
				comm.Comm_SetParam("URI", "eapi:///"+ path);
				tmReader =com.zenmelio.Reader.create(comm,type);
				// The baud rate defaults to 115200, and only M5E_NA7_ONEANTS uses 9600. It is set
				// after create and before connect, so the link opens at that rate.
				int bd=115200;
				if( type == ReaderType.ReaderTypeE.M5E_NA7_ONEANTS )
					bd=9600;
					
				tmReader.paramSet("/reader/baudRate", bd);
				
			}
			else if( type == ReaderType.ReaderTypeE.M45_FOURANTS )
			{
				comm.Comm_SetParam("URI", "tmr://"+ path+"/");
				tmReader =com.zenmelio.Reader.create(comm,type);
			}
			else
			{
				// Any other non-serial address still uses the eapi scheme.
				comm.Comm_SetParam("URI", "eapi:///"+ path);
				tmReader =com.zenmelio.Reader.create(comm,type);
			}
			
			
			// The listener is attached before connect() is called. It dispatches on the exact
			// class of the event source, so subclasses of the handled types fall through and are
			// ignored.
			tmReader.Eobject().addDataEventListener(
					new DataEventListener()
					{
						@Override
						public void fireCusEvent(DataEvent e) {
					    	
							// Synchronous inventory result. If Count is 0, nothing is published.
							// Otherwise one array of Count entries is built and published as a
							// single event.
							if(e.getSource().getClass() ==SLBthReader.SLBTagsInvenInfo.class)//同步
							{
							   SLBthReader.SLBTagsInvenInfo rtif= (SLBthReader.SLBTagsInvenInfo)e.getSource();
							   if(rtif.Count()>0)
							   {
						           TagReadData[] trds= new TagReadData[rtif.Count()];
						           for(int i=0;i<rtif.Count();++i){
						        	   SLBthReader.SLBTaginfo tag=rtif.getTag(i);
						        	   try {
						        		   // With ReadOption 0, each entry takes its own EPC,
						        		   // RSSI, frequency and extra data, while antenna and
						        		   // read count are fixed at 1 and the time at 0. With any
						        		   // other option, every entry gets the same ReadEpc and
						        		   // ReadData, with zero RSSI and frequency.
						        		   if(rtif.ReadOption()==0)
						        		   {
						        			   trds[i]=new TagReadData(tag.EPC(), 1, 1, tag.Rssi(),  tag.Frequency(), 0L,tag.EMD());
						        		   }
						        		   else
						        		   {
						        			   trds[i]=new TagReadData(rtif.ReadEpc(), 1, 1, 0,  0, 0L,rtif.ReadData());
						        		   }
									} catch (ReaderException  ex) {
                                        
										// A failed conversion publishes only the error message and
										// abandons the whole batch. Entries already built are
										// dropped.
										eso.notifies(new DataEvent(ex.GetMessage()));
										return;
									}catch (Exception  ex) {
                                        
										eso.notifies(new DataEvent(ex.getMessage()));
										return;
									}
						           }
						           eso.notifies(new DataEvent(trds));
							   }
						       return;
							}
							else if(e.getSource().getClass()==SLBthReader.RevdQuicklyInfo.class)//异步
							{
								// Asynchronous result. There is no Count check, so an empty result
								// still publishes a zero-length array. Each entry keeps its own
								// antenna, read count, PC and CRC bytes.
								SLBthReader.RevdQuicklyInfo rtif= (SLBthReader.RevdQuicklyInfo)e.getSource();
								TagReadData[] trds= new TagReadData[rtif.Count()];
								for(int i=0;i<rtif.Count();++i)
								{
						        	   SLBthReader.SLBTaginfo tag=rtif.getTag(i);
						        	   try {
										trds[i]=new TagReadData(tag.EPC(), tag.AntennaId(), tag.TagReadCount(), tag.Rssi(),tag.Frequency(),
												(tag.Timestamp()+baseTime_tm), tag.EMD(),tag.PCb(),tag.CRCb());
						        	   } catch (ReaderException  ex) {
                                        
										eso.notifies(new DataEvent(ex.GetMessage()));
										return;
									}catch (Exception  ex) {
                                        
										eso.notifies(new DataEvent(ex.getMessage()));
										return;
									}
								}
								 eso.notifies(new DataEvent(trds));
						         
							}
							else if(e.getSource().getClass()==String.class )
							{
								// String and Float sources go to the status channel unchanged;
								// event sources of any other class are dropped.
								eso.notifies_status(e);
							}
							else if(e.getSource().getClass()==Float.class )
							{
								eso.notifies_status(e);
							}
						}
			});
			tmReader.connect();
			
			// Read after connect. The antenna map is applied only when the connection is in
			// Passivity mode and no isGpioCtrant parameter has been stored. A missing mode value
			// would fail when it is unboxed for comparison.
			Object o=comm.Comm_GetParam(ParamNames.Communication_mode);
			Object ch=comm.Comm_GetParam(ParamNames.Communication_isGpioCtrant);

			if( ((Integer) o == CommunicationType.EMode.Passivity.value()) && ( ch == null )){
				if( (type==ReaderType.ReaderTypeE.M5E_A7_FOURANTS)||(type==ReaderType.ReaderTypeE.M5E_NA7_FOURANTS) ){
					// The four-antenna models get four rows whose first values are 1 to 4; their
					// other values repeat only 1 and 2. portSwitchGpos is set to {2} for these
					// models, {1} for the three-antenna model, and not at all for the two-antenna
					// model.
					int[][] ants_map={ {1,1,1},{2,2,2},{3,1,1},{4,2,2} };
					try{
						tmReader.paramSet("/reader/antenna/txRxMap", ants_map );
						tmReader.paramSet("/reader/antenna/portSwitchGpos", new int[]{2} );
					}
					catch (com.zenmelio.ReaderException ex){
						// On failure the new module reader is destroyed before the exception is
						// rethrown. The outer catch then converts it like a failure from create or
						// connect.
						tmReader.destroy();
						throw ex;
					}
				}
				else if(type==ReaderType.ReaderTypeE.M5E_NA7_THREEANTS){
					int[][] ants_map={ {1,2,2},{2,1,1},{3,1,1} };
					try{
						tmReader.paramSet("/reader/antenna/txRxMap", ants_map );
						tmReader.paramSet("/reader/antenna/portSwitchGpos", new int[]{1} );
					}
					catch (com.zenmelio.ReaderException ex){
						tmReader.destroy();
						throw ex;
					}
				}
				else if(type==ReaderType.ReaderTypeE.M5E_NA7_TWOANTS){
					int[][] ants_map={ {1,1,1},{2,1,1} };
					try{
						tmReader.paramSet("/reader/antenna/txRxMap", ants_map );
					}
					catch (com.zenmelio.ReaderException ex){
						tmReader.destroy();
						throw ex;
					}
				}
			}
		} catch (com.zenmelio.ReaderException tmrex) {
			// Every module failure during setup, including those from create, paramSet and
			// connect, ends here and leaves as this package's exception type.
			Convert_Type(tmrex);
		}
	}

	@Override
	protected void InitTag__(TagFilter tf,TagData td) throws ReaderException {
		com.zenmelio.TagFilter tmtf=null;
		// A null filter passes through as null, so the operation applies without selecting a tag.
		// td, by contrast, is always converted and must be non-null.
		if (tf != null){
			tmtf=Convert_Type(tf);
		}
		com.zenmelio.TagData tmtd=Convert_Type(td);
		try {
			tmReader.writeTag(tmtf,tmtd);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}

	@Override
	protected void KillTag__(TagFilter target, int password)
			throws ReaderException {
		com.zenmelio.TagFilter tmtf=null;
		if (target != null){
			tmtf=Convert_Type(target);
		}
		try {
			// The kill password is always wrapped as a Gen2.Password, even when the filter
			// converts to an ISO 18000-6B filter.
			tmReader.killTag(tmtf,new com.zenmelio.Gen2.Password(password));
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}

	@Override
	protected void LockTag__(TagFilter target, TagLockAction action)
			throws ReaderException {
		com.zenmelio.TagFilter tmtf=null;
		if (target != null){
			tmtf=Convert_Type(target);
		}
		// Conversion happens outside the try block, so a ClassCastException from an unexpected
		// action type is not converted.
		com.zenmelio.TagLockAction tmtla=Convert_Type(action);
		try {
			tmReader.lockTag(tmtf,tmtla);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}

	@Override
	protected  <E extends java.lang.Enum<E>> byte[] ReadTagMemBytes__(TagFilter target, E bank, int byteAddress,
			int byteCount) throws ReaderException {
		com.zenmelio.TagFilter tmtf=null;
		if (target != null){
			tmtf=Convert_Type(target);
		}
		// A bank that is not a Gen2.MemBankE falls back to EPC. The module receives the bank's
		// ordinal, so the declaration order of com.zenmelio.Gen2.Bank determines the number
		// sent.
		com.zenmelio.Gen2.Bank tmbank= com.zenmelio.Gen2.Bank.EPC;
		if (bank instanceof Gen2.MemBankE ){
		     tmbank=BankToZenmelioMap.get((Gen2.MemBankE)bank);
		}
		try {
			// The empty array below is returned only if Convert_Type returns instead of throwing.
			return tmReader.readTagMemBytes(tmtf, tmbank.ordinal(), byteAddress, byteCount);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
			return new byte[]{};
		}
		
	}

	@Override
	protected short[] ReadTagMemWords__(TagFilter target, Gen2.MemBankE bank,
			int wordAddress, int wordCount) throws ReaderException {
		
		com.zenmelio.TagFilter tmtf=null;
		if (target != null){
			tmtf=Convert_Type(target);
		}
		// Unlike the byte variant, this method has no EPC fallback: the bank is always looked up
		// in the map.
		com.zenmelio.Gen2.Bank tmbank=BankToZenmelioMap.get(bank);
		try {
		return tmReader.readTagMemWords(tmtf, tmbank.ordinal(),wordAddress, wordCount);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
			return new short[]{};
		}
	}
	
	@Override
	public String[] GetIP_arm7b() throws ReaderException{
		try {
			// This and the other arm7b methods cast tmReader to SerialReader. A reader created as
			// another type throws ClassCastException, which is neither caught nor converted here.
			return  ((SerialReader)tmReader).GetIP();
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
			return new String[]{};
		}
	}
	
	@Override
	public GPioPin[] GpioGet_arm7b() throws ReaderException {
		try {
			return ((SerialReader)tmReader).IOGET_Arm();
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
			return new GPioPin[]{};
		}
	}

	@Override
	public boolean GpioSet_arm7b(GPioPin[] gp) throws ReaderException{
		try {
			return ((SerialReader)tmReader).IOSET_Arm(gp);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
			return false;
		}
	}

	@Override
	public void SetIP_arm7b(String ip,String subnet,String gateway) throws ReaderException{
		try {
			 ((SerialReader)tmReader).SetIP(ip,subnet,gateway);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}
	
	
	@Override
	protected TagReadData[] read__(long duration) throws ReaderException {
		TagReadData[] trds = null;
		try {
			 // Blocks for the given duration, then converts each module result in order. The
			 // output array has the same length and order as the module's array.
			 com.zenmelio.TagReadData[] tmtrds= tmReader.read(duration);
			 trds= new TagReadData[tmtrds.length];
			 for(int i=0;i<tmtrds.length;i++){
                  trds[i]= Convert_Type(tmtrds[i]);
			 }
					
		} catch (com.zenmelio.ReaderException e) {
			try {
				Convert_Type(e);
			} catch (ReaderException filterex) {
				// For these two internal codes, the application is booted before the original
				// converted exception is rethrown. If BootApp_ itself fails, its exception
				// replaces the original one.
				if( (filterex.GetInternalErrorCode() == 0x0505) || ( filterex.GetInternalErrorCode() == 0x0101 ) )
					BootApp_();
				throw filterex;
			}
		}
		// Stays null only when Convert_Type returned without throwing.
		return trds;
	}

	@Override
	protected GPioPin[] GPIGet__() throws ReaderException {
		try {
			 com.zenmelio.Reader.GpioPin[] tmgps= tmReader.gpiGet();
			 GPioPin[] gpins=new GPioPin[tmgps.length];
			 for(int i=0;i<gpins.length;i++){
				 gpins[i]=Convert_Type(tmgps[i]);
			 }
			 return gpins;
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
			return null;
		}
	}

	@Override
	protected void GPOSet__(GPioPin[] state)throws ReaderException {
		// All pins are converted before one gpoSet call, so the module gets the complete set of
		// levels in a single request.
		com.zenmelio.Reader.GpioPin[] tmgp=new com.zenmelio.Reader.GpioPin[state.length];
		for(int i=0;i<tmgp.length;i++){
			tmgp[i]=Convert_Type(state[i]);
		}
		try {
		    tmReader.gpoSet(tmgp);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}
	
	
	private void InitParams() {
		// Clears the registrations first, so only the entries below remain. In every addParam call
		// the fourth argument is true for SettingAction entries and false for ReadOnlyAction
		// entries. Each action's Get receives the stored value and returns it as the fallback when
		// the module read does not yield a value.
		super.paramClear();
		
		addParam(ParamNames.Reader_Antenna_CheckPort,Boolean.class,false,true,
				new SettingAction(){
					@Override
					public Object Get(Object val) throws ReaderException {
						try {
							// The module value is cast to Boolean, and the module's answer wins
							// over the stored default of false.
							return (Boolean) tmReader.paramGet(ParamNames.Reader_Antenna_CheckPort);
						} catch (com.zenmelio.ReaderException e) {
							Convert_Type(e);
						}
						return val;
					}

					@Override
					public Object Set(Object val) throws ReaderException {
					    try {
							tmReader.paramSet(ParamNames.Reader_Antenna_CheckPort, (Boolean) val);
						} catch (com.zenmelio.ReaderException e) {
						Convert_Type(e);
						}
						return val;
					}
		});
		
		// Read-only list straight from the module. It stays null when Convert_Type returns without
		// throwing.
		addParam(ParamNames.Reader_Antenna_ConnectedPortList,int[].class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				int[] connectedants =null;
				try {
				   connectedants =(int[]) tmReader.paramGet(ParamNames.Reader_Antenna_ConnectedPortList);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return connectedants;
			}
		});
		
		addParam(ParamNames.Reader_Antenna_PortList,int[].class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				int[] portlist =null;
				try {
					portlist =(int[]) tmReader.paramGet(ParamNames.Reader_Antenna_PortList);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return portlist;
			}
		});
		
		addParam(ParamNames.Reader_Gen2_AccessPassword,Password.class,null,true,new SettingAction(){

			@Override
			public Object Get(Object val) throws ReaderException {
				// A null module password stays null rather than becoming a Gen2Password holding a
				// zero value.
				Gen2.Gen2Password pwd = null;
				com.zenmelio.Gen2.Password  tmpwd =null;
				try {
					tmpwd = (com.zenmelio.Gen2.Password) tmReader.paramGet(ParamNames.Reader_Gen2_AccessPassword);
					
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				if( tmpwd != null )
				    pwd=new Gen2.Gen2Password(tmpwd.value);
				return pwd;
			}

			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					Gen2.Gen2Password pwd = (Gen2.Gen2Password )val;
					// val must be a Gen2.Gen2Password; any other Password type fails the cast
					// before the module is reached.
					com.zenmelio.Gen2.Password tmpassword=new com.zenmelio.Gen2.Password(pwd.password);
					tmReader.paramSet(ParamNames.Reader_Gen2_AccessPassword, tmpassword);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Gen2_BLF,Integer.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				// Starts at 0, so a swallowed failure reports 0 instead of the stored value.
				int gen2blf=0;
				try {
					gen2blf =  (Integer) tmReader.paramGet(ParamNames.Reader_Gen2_BLF );
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return gen2blf;
			}
			
			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Gen2_BLF, (Integer)val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Gen2_Q,Gen2.Q.class,null,true,new SettingAction(){
            @Override
            public Object Get(Object val) throws ReaderException {
            	com.zenmelio.Gen2.Q tmgen2q=null;
            	try {
					 tmgen2q = (com.zenmelio.Gen2.Q) tmReader.paramGet(ParamNames.Reader_Gen2_Q);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
            	// Any non-dynamic Q from the module is cast to StaticQ and rebuilt from its
            	// initialQ. A null result after a swallowed failure would fail that cast path.
            	if (tmgen2q instanceof com.zenmelio.Gen2.DynamicQ){
            		
            		return new Gen2.DynamicQ();
            	}
            	return new Gen2.StaticQ(((com.zenmelio.Gen2.StaticQ)tmgen2q).initialQ);
            }
			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					Gen2.Q mtq =(Gen2.Q)val;
					// This package's Q classes are mirrored one to one: DynamicQ takes no
					// argument, while StaticQ carries initialQ across.
					if(mtq instanceof Gen2.DynamicQ)
						tmReader.paramSet(ParamNames.Reader_Gen2_Q, new com.zenmelio.Gen2.DynamicQ());
					else 
					    tmReader.paramSet(ParamNames.Reader_Gen2_Q, new com.zenmelio.Gen2.StaticQ(((Gen2.StaticQ)val).initialQ));
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
			    }
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Gen2_Tari,Gen2.TariE.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				com.zenmelio.Gen2.Tari tmtari=null;
				try {
					tmtari = (com.zenmelio.Gen2.Tari) tmReader.paramGet(ParamNames.Reader_Gen2_Tari);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				// A Tari value the module reports that has no map entry comes back as null.
				return TariToModuleMap.get(tmtari);
			}
			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Gen2_Tari,TariToZenmelioMap.get((Gen2.TariE)val));
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Gen2_Session,Gen2.SessionE.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				com.zenmelio.Gen2.Session tmgen2ses=null;
				try {
					tmgen2ses = (com.zenmelio.Gen2.Session) tmReader.paramGet(ParamNames.Reader_Gen2_Session);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return SessionToModuleMap.get(tmgen2ses);
			}
			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					// The session is translated through the forward map before it is sent; the
					// Perma_Gen2_Session entry further down sends the raw enum instead.
					tmReader.paramSet(ParamNames.Reader_Gen2_Session,SessionToZenmelioMap.get((Gen2.SessionE)val));
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Gen2_TagEncoding,Gen2.TagEncodingE.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				com.zenmelio.Gen2.TagEncoding gen2tage=null;
				try {
					gen2tage = (com.zenmelio.Gen2.TagEncoding) tmReader.paramGet(ParamNames.Reader_Gen2_TagEncoding);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return TagEncodingToModuleMap.get(gen2tage);
			}
			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Gen2_TagEncoding,TagEncodingToZenmelioMap.get((Gen2.TagEncodingE)val));
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Gen2_Target,Gen2.TargetE.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				com.zenmelio.Gen2.Target gen2tar=null;
				try {
					gen2tar = (com.zenmelio.Gen2.Target) tmReader.paramGet(ParamNames.Reader_Gen2_Target);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return TargetToModuleMap.get(gen2tar);
			}
			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Gen2_Target, TargetToZenmelioMap.get((Gen2.TargetE)val) );
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		// WORD_ONLY is the only enum default registered here; the other enum parameters default to
		// null.
		addParam(ParamNames.Reader_Gen2_WriteMode,Gen2.WriteModeE.class,Gen2.WriteModeE.WORD_ONLY,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				com.zenmelio.Gen2.WriteMode gen2wmode=null;
				try {
					gen2wmode = (com.zenmelio.Gen2.WriteMode) tmReader.paramGet(ParamNames.Reader_Gen2_WriteMode);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return WriteModeToModuleMap.get(gen2wmode);
			}
			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Gen2_WriteMode,WriteModeToZenmelioMap.get((Gen2.WriteModeE)val));
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Radio_EnablePowerSave,Boolean.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return (Boolean) tmReader.paramGet(ParamNames.Reader_Radio_EnablePowerSave);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
					tmReader.paramSet(ParamNames.Reader_Radio_EnablePowerSave, (Boolean) val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		addParam(ParamNames.Reader_Option_Tagfoucs,Boolean.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return (Boolean) tmReader.paramGet(ParamNames.Reader_Option_Tagfoucs);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
					tmReader.paramSet(ParamNames.Reader_Option_Tagfoucs, (Boolean) val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		
		addParam(ParamNames.Reader_Radio_PortReadPowerList,int[][].class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return (int[][]) tmReader.paramGet(ParamNames.Reader_Radio_PortReadPowerList);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
					tmReader.paramSet(ParamNames.Reader_Radio_PortReadPowerList, (int[][]) val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		
		addParam(ParamNames.Reader_Radio_PortWritePowerList,int[][].class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				int[][] writepowlist =null;
				try {
					writepowlist=(int[][])tmReader.paramGet(ParamNames.Reader_Radio_PortWritePowerList);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return writepowlist;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
					tmReader.paramSet(ParamNames.Reader_Radio_PortWritePowerList, (int[][]) val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		
		addParam(ParamNames.Reader_Radio_PortPowerList,AntPower[].class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				AntPower[] powlist=null;
				try {
					powlist=(AntPower[]) tmReader.paramGet(ParamNames.Reader_Radio_PortPowerList);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				// With two GPIO-switched antennas, the module reports only port 0. Slot 1 is then
				// its own entry for antenna 2, with the powers of slot 0.
				if( (hwdtls_.isGpioCants) && (hwdtls_.GpioCants == 2))
				{
					// powlist must have at least two slots for this to work; for example, an entry
					// (antenna 1, read 3000, write 2800) produces (2, 3000, 2800) in slot 1.
					powlist[1]=new AntPower(2, powlist[0].readpower, powlist[0].writepower);
				}
				return powlist;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
		        	// When antennas are GPIO-switched, only the first entry is sent. This matches
		        	// the Get side, where the module reports one entry and slot 1 is copied from
		        	// it.
		        	if( (hwdtls_.isGpioCants) )
		        	{
		        	    AntPower[] ap=(AntPower[])val;
		        	    tmReader.paramSet(ParamNames.Reader_Radio_PortPowerList,new AntPower[]{ap[0]} );
		        	}
					else
					    tmReader.paramSet(ParamNames.Reader_Radio_PortPowerList, (AntPower[]) val);
		        	
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		
		// Power limits are read only from the module and are never cached in this class.
		addParam(ParamNames.Reader_Radio_PowerMax,Integer.class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return (Integer) tmReader.paramGet(ParamNames.Reader_Radio_PowerMax);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Radio_PowerMin,Integer.class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return (Integer) tmReader.paramGet(ParamNames.Reader_Radio_PowerMin);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
        addParam(ParamNames.Reader_Radio_Temperature,Integer.class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					// Unlike its neighbours, the temperature is returned without a cast, so
					// whatever type the module reports reaches the caller.
					return tmReader.paramGet(ParamNames.Reader_Radio_Temperature);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_Radio_ReadPower,Integer.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return (Integer) tmReader.paramGet(ParamNames.Reader_Radio_ReadPower);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
					tmReader.paramSet(ParamNames.Reader_Radio_ReadPower, (Integer) val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		
		addParam(ParamNames.Reader_Radio_WritePower,Integer.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return (Integer) tmReader.paramGet(ParamNames.Reader_Radio_WritePower);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
					tmReader.paramSet(ParamNames.Reader_Radio_WritePower, (Integer) val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		
		addParam(ParamNames.Reader_Read_Plan,ReadPlan.class,new SimpleReadPlan(),true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				// Returns the locally stored plan without asking the module. AsyncStartReading__
				// relies on this to re-send the plan last set through this entry.
				return val;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
		        	// The plan is rebuilt in one of four shapes, depending on whether a filter and
		        	// a tag operation are present. When only a tag operation is given, an explicit
		        	// null filter fills the filter slot. The weight is passed only in the shapes
		        	// that carry a filter or operation.
		        	if(val instanceof SimpleReadPlan)
		        	{
		        		com.zenmelio.SimpleReadPlan tmsrp=null;
		        		SimpleReadPlan rp=(SimpleReadPlan )val;
		        	    if(rp.TF() == null)
		        	    {
		        	    	if(rp.TOP() == null)
		        	    	    tmsrp=new com.zenmelio.SimpleReadPlan(rp.Ants(),TagProtocolToZenmelioMap.get( rp.TagProtocol()));
		        	    	else
		        	    		tmsrp=new com.zenmelio.SimpleReadPlan(rp.Ants(),TagProtocolToZenmelioMap.get( rp.TagProtocol()),null,
		        	    											Convert_Type(rp.TOP()), rp.weight);
		        	    }
		        	    else
		        	    {
		        	    	if(rp.TOP() == null)
		        	    		tmsrp=new com.zenmelio.SimpleReadPlan(rp.Ants(), TagProtocolToZenmelioMap.get(rp.TagProtocol()),
		        	    											Convert_Type(rp.TF()), rp.weight);
		        	    	else
		        	    		tmsrp=new com.zenmelio.SimpleReadPlan(rp.Ants(), TagProtocolToZenmelioMap.get(rp.TagProtocol()),
		        	    	        							Convert_Type(rp.TF()), Convert_Type(rp.TOP()), rp.weight);
		        	    		
		        	    }
		        	    
		        	    tmReader.paramSet(ParamNames.Reader_Read_Plan, tmsrp);
		        	}
		        	else
		        	{
		        		// Any plan that is not a SimpleReadPlan is cast to MultiReadPlan. Each of
		        		// its sub-plans is converted in order with the same four-way choice, then
		        		// wrapped in one module MultiReadPlan.
		        		MultiReadPlan rp=(MultiReadPlan)val ;
		        		com.zenmelio.SimpleReadPlan[] tmsrp=new com.zenmelio.SimpleReadPlan[rp.Length()];
		        		for(int i=0;i<tmsrp.length;i++)
		        		{
		        			if(rp.getSRPlan(i).TF() == null)
		        			{
		        				if(rp.getSRPlan(i).TOP() == null)
		        				    tmsrp[i]=new com.zenmelio.SimpleReadPlan(rp.getSRPlan(i).Ants(),
		        				    TagProtocolToZenmelioMap.get(rp.getSRPlan(i).TagProtocol()));
		        				else
		        					tmsrp[i]=new com.zenmelio.SimpleReadPlan(rp.getSRPlan(i).Ants(),
			        						TagProtocolToZenmelioMap.get(rp.getSRPlan(i).TagProtocol()),
			        							null,Convert_Type(rp.getSRPlan(i).TOP()), rp.getSRPlan(i).weight);
		        			}
		        			else
		        			{
		        				if(rp.getSRPlan(i).TOP() == null)
		        					tmsrp[i]=new com.zenmelio.SimpleReadPlan(rp.getSRPlan(i).Ants(), 
		        							TagProtocolToZenmelioMap.get(rp.getSRPlan(i).TagProtocol()),
		        									Convert_Type(rp.getSRPlan(i).TF()), rp.getSRPlan(i).weight);
		        				else
		        					tmsrp[i]=new com.zenmelio.SimpleReadPlan(rp.getSRPlan(i).Ants(), 
		        							TagProtocolToZenmelioMap.get(rp.getSRPlan(i).TagProtocol()),
		        									Convert_Type(rp.getSRPlan(i).TF()),
		        									Convert_Type(rp.getSRPlan(i).TOP()), rp.getSRPlan(i).weight);
		        			}
		        		}
		        		com.zenmelio.MultiReadPlan tmmrp= new com.zenmelio.MultiReadPlan(tmsrp);
		        		tmReader.paramSet(ParamNames.Reader_Read_Plan, tmmrp);
		        			
		        	}
					
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
		});
		
		addParam(ParamNames.Reader_Region_HopTable,int[].class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				 try {
					return (int[]) tmReader.paramGet(ParamNames.Reader_Region_HopTable);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
					tmReader.paramSet(ParamNames.Reader_Region_HopTable, (int[]) val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}	 
		});
		
		addParam(ParamNames.Reader_Region_Id,Region.RegionE.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					com.zenmelio.Reader.Region tmrre=(com.zenmelio.Reader.Region )tmReader.paramGet(ParamNames.Reader_Region_Id);
					// A region with no reverse entry is returned as null, not as the stored value.
					return RegionToModuleMap.get(tmrre);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
			@Override
			public Object Set(Object val) throws ReaderException {
		        try {
		        	Region.RegionE rre=(Region.RegionE)val;
					tmReader.paramSet(ParamNames.Reader_Region_Id, RegionToZenmelioMap.get(rre));
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;	
			}	
		});
		
	    addParam(ParamNames.Reader_Tagop_Antenna,Integer.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
					 try {
					     return (Integer) tmReader.paramGet(ParamNames.Reader_Tagop_Antenna);
					 } catch (com.zenmelio.ReaderException e) {
						Convert_Type(e);
					 }
					 return val;
			 }

			@Override
			public Object Set(Object val) throws ReaderException {
				 try {
					 // With GPIO-switched antennas, the tag-op antenna is chosen by two GPIO
					 // levels, and the module itself is always told antenna 1. The levels are: 1
					 // gives (pin 1 low, pin 2 high), 2 gives (high, high), 3 gives (high, low), 4
					 // gives (low, low). Any other value leaves both array entries null.
					 if(hwdtls_.isGpioCants )
					 {
						 GPioPin[] gps=new GPioPin[2];
						 if((Integer)val == 1 )
						 {
							 gps[0]=new GPioPin(1, false);
							 gps[1]=new GPioPin(2, true);
						 }
						 else if((Integer)val == 2 )
						 {
							 gps[0]=new GPioPin(1, true);
							 gps[1]=new GPioPin(2, true);
						 }
						 else if((Integer)val == 3 )
						 {
							 gps[0]=new GPioPin(1, true);
							 gps[1]=new GPioPin(2, false);
						 }
						 else if((Integer)val == 4 )
						 {
							 gps[0]=new GPioPin(1, false);
							 gps[1]=new GPioPin(2, false);
						 }
						 // GPOSet__ converts its own module exceptions, so a failure there leaves
						 // this method as this package's exception before paramSet runs.
						 GPOSet__(gps);
						 
						 tmReader.paramSet(ParamNames.Reader_Tagop_Antenna, 1);
					 }
					 else
				     tmReader.paramSet(ParamNames.Reader_Tagop_Antenna, (Integer) val);
				 } catch (com.zenmelio.ReaderException e) {
					 Convert_Type(e);
				 }
				 return val;
			 } 
		});
	
	    addParam(ParamNames.Reader_Tagop_Protocol,TagProtocol.TagProtocolE.class,null,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
					 try {
						 com.zenmelio.TagProtocol tmtp=(com.zenmelio.TagProtocol) tmReader.paramGet(ParamNames.Reader_Tagop_Protocol);
					     return TagProtocolToModuleMap.get(tmtp);
					 } catch (com.zenmelio.ReaderException e) {
						Convert_Type(e);
					 }
					 return val;
			 }

			@Override
			public Object Set(Object val) throws ReaderException {
				 try {
					 tmReader.paramSet(ParamNames.Reader_Tagop_Protocol, TagProtocolToZenmelioMap.get((TagProtocol.TagProtocolE)val));
				 } catch (com.zenmelio.ReaderException e) {
					 Convert_Type(e);
				 }
				 return val;
			 }
		});
	    
	    addParam(ParamNames.Reader_Version_Software,String.class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
	            try {
					 return (String) tmReader.paramGet(ParamNames.Reader_Version_Software);
				 } catch (com.zenmelio.ReaderException e) {
					 Convert_Type(e);
				 }
				 return val;
			}
		});
	    
	    addParam(ParamNames.Reader_Version_Hardware,String.class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
	            try {
					 return (String) tmReader.paramGet(ParamNames.Reader_Version_Hardware);
				 } catch (com.zenmelio.ReaderException e) {
					 Convert_Type(e);
				 }
				 return val;
			}
		});
	    
	    addParam(ParamNames.Reader_Version_SupportedProtocols,com.zenmelio.TagProtocol[].class,null,false,new ReadOnlyAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
	            try {
					 // The supported protocols are returned as module TagProtocol values, without
					 // translation through TagProtocolToModuleMap.
					 return ( com.zenmelio.TagProtocol[] ) tmReader.paramGet(ParamNames.Reader_Version_SupportedProtocols);
				 } catch (com.zenmelio.ReaderException e) {
					 Convert_Type(e);
				 }
				 return val;
			}
		});
	    
		// The stored default is 1000; the value is passed to the module without a cast, and the
		// unit is whatever the module expects.
		addParam(ParamNames.Reader_CommandTimeout,Integer.class,1000,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_CommandTimeout);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}

			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_CommandTimeout, val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		addParam(ParamNames.Reader_TransportTimeout,Integer.class,100,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_TransportTimeout);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}

			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_TransportTimeout, val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		// Defaults to false locally. Get and Set forward the raw object without a cast.
		addParam(ParamNames.Reader_TagReadData_UniqueByData,Boolean.class,false,true,new SettingAction(){
			@Override
			public Object Get(Object val) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_TagReadData_UniqueByData);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}

			@Override
			public Object Set(Object val) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_TagReadData_UniqueByData, val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return val;
			}
		});
		
		// The InitMode entries that follow share one pattern: a String value stored and read by
		// the module under the same name, with no translation. Set always returns the caller's
		// value.
		addParam(ParamNames.InitMode_APP_SIGN,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_APP_SIGN, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_APP_SIGN);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_WORK_MODE,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_WORK_MODE, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_WORK_MODE);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_TIMEOUT,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_TIMEOUT, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_TIMEOUT);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_SELECT_OPTION,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_SELECT_OPTION, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_SELECT_OPTION);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_SELECT_ADDRESS,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_SELECT_ADDRESS, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_SELECT_ADDRESS);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_SELECT_LENGTH,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_SELECT_LENGTH, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_SELECT_LENGTH);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_SELECT_FILTER_DATA,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_SELECT_FILTER_DATA, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_SELECT_FILTER_DATA);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_RFU,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_RFU, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_RFU);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_POWER,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_POWER, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_POWER);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_REGION,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_REGION, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_REGION);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_RFU2,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_RFU2, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_RFU2);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_FREQUENCY,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_FREQUENCY, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_FREQUENCY);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_HIGH_RSSI,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_HIGH_RSSI, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_HIGH_RSSI);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_SESSION,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_SESSION, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_SESSION);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_TARGET,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_TARGET, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_TARGET);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_SENDTIME,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_SENDTIME, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_SENDTIME);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_Q_VALUE,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_Q_VALUE, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_Q_VALUE);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_READ_BANK,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_READ_BANK, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_READ_BANK);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_READ_ADDRESS,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_READ_ADDRESS, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_READ_ADDRESS);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_READ_LENGTH,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_READ_LENGTH, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_READ_LENGTH);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_READ_PASSWORD,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_READ_PASSWORD, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_READ_PASSWORD);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_READ_MODE,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_READ_MODE, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_READ_MODE);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_BLUE_NAME,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_BLUE_NAME, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_BLUE_NAME);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.InitMode_XBCUSTOM,String.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.InitMode_XBCUSTOM, (String) value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.InitMode_XBCUSTOM);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		// Persistent power list. Set flattens each entry into three shorts: read power, write
		// power and 0. Antenna ids are dropped, so array order alone places each value. For
		// example, (read 2000, write 1800) and (1500, 1500) become {2000, 1800, 0, 1500, 1500, 0}.
		// A null value is forwarded as null.
		addParam(ParamNames.Reader_Perma_Radio_PortPowerList,AntPower[].class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					if (value == null) {
						tmReader.paramSet(
								ParamNames.Reader_Perma_Radio_PortPowerList,
								null);
					} else {
						AntPower[] ap = (AntPower[]) value;
						short[] vals = new short[ap.length * 3];
						for (int i = 0, p = 0; i < ap.length; ++i) {
							// Casting to short keeps values within -32768..32767 unchanged; larger
							// values wrap.
							vals[p++] = (short) ap[i].readpower;
							vals[p++] = (short) ap[i].writepower;
							vals[p++] = 0;
						}
						tmReader.paramSet(
								ParamNames.Reader_Perma_Radio_PortPowerList,
								vals);
					}
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}

			@Override
			public Object Get(Object value) throws ReaderException {
				AntPower[] powlist = null;
				try {
					powlist = (AntPower[]) tmReader
							.paramGet(ParamNames.Reader_Perma_Radio_PortPowerList);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				// Same two-antenna GPIO duplication as the session power list: slot 1 is its own
				// entry for antenna 2.
				if ((hwdtls_.isGpioCants) && (hwdtls_.GpioCants == 2)) {
					powlist[1] = new AntPower(2, powlist[0].readpower, powlist[0].writepower);
				}
				return powlist;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Region_HopTable,int[].class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					// The hop table and hop time are forwarded as raw objects; no type check
					// happens here.
					tmReader.paramSet(ParamNames.Reader_Perma_Region_HopTable, value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_Perma_Region_HopTable);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Region_HopTime,Integer.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Perma_Region_HopTime, value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_Perma_Region_HopTime);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Antenna_CheckPort,Boolean.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				int val=0;
				try {
					// Encoded as an int: only a non-null true sends 1; false and null both send 0.
					if((value != null) && ((Boolean)value).booleanValue() ) val=1;

					tmReader.paramSet(ParamNames.Reader_Perma_Antenna_CheckPort, val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					int val =(Integer) tmReader.paramGet(ParamNames.Reader_Perma_Antenna_CheckPort);
					// Both 90 and 0 read back as false; every other value reads as true.
					if (( val == 90) || (val == 0)) return false;
					return true;
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Gen2_Millerm,Integer.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Perma_Gen2_Millerm, value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_Perma_Gen2_Millerm);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Gen2_Q,Gen2.Q.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					if (value == null) {
						tmReader.paramSet(ParamNames.Reader_Perma_Gen2_Q,
								null);
					} else {
						Gen2.Q mtq = (Gen2.Q) value;
						// Dynamic Q is stored as -1, and a static Q as its initialQ number.
						if (mtq instanceof Gen2.DynamicQ)
							tmReader.paramSet(ParamNames.Reader_Perma_Gen2_Q,
									-1);
						else
							tmReader.paramSet(ParamNames.Reader_Perma_Gen2_Q,
									((Gen2.StaticQ) value).initialQ);
					}
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					int val =(Integer) tmReader.paramGet(ParamNames.Reader_Perma_Gen2_Q);
					// Decoding mirrors the encoding above, with 90 also treated as dynamic. For
					// example, a stored 4 becomes StaticQ(4), while -1 becomes a new DynamicQ.
					if (( val == 90) || (val == -1)) return new Gen2.DynamicQ();
					return new Gen2.StaticQ(val);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Gen2_Session,Gen2.SessionE.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					// The persistent session, target and region entries forward the enum object as
					// given, without the forward maps used by the non-persistent entries.
					tmReader.paramSet(ParamNames.Reader_Perma_Gen2_Session, value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_Perma_Gen2_Session);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Gen2_Target,Gen2.TargetE.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Perma_Gen2_Target, value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_Perma_Gen2_Target);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_Region_Id,Region.RegionE.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Perma_Region_Id, value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				try {
					return tmReader.paramGet(ParamNames.Reader_Perma_Region_Id);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
		});
		
		addParam(ParamNames.Reader_Perma_reset,Boolean.class,null,true,new SettingAction(){
			@Override
			public Object Set(Object value) throws ReaderException {
				try {
					tmReader.paramSet(ParamNames.Reader_Perma_reset, value);
				} catch (com.zenmelio.ReaderException e) {
					Convert_Type(e);
				}
				return value;
			}
			
			@Override
			public Object Get(Object value) throws ReaderException {
				// Get only echoes the stored value, because the reset is a write-only trigger for
				// the module.
				return value;
			}
		});
	}

	
	@Override
	protected void WriteTagMemWords__(TagFilter target, Gen2.MemBankE bank,
			int address, short[] data) throws ReaderException {
		com.zenmelio.TagFilter tmtf=null;
		if (target != null){
			tmtf=Convert_Type(target);
		}
		com.zenmelio.Gen2.Bank tmbank=BankToZenmelioMap.get(bank);
		try {
			// As on the read side, the module receives the mapped bank's ordinal, not the enum.
			tmReader.writeTagMemWords(tmtf,tmbank.ordinal(),address,data);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
		
	}
	
	@Override
	protected  <E extends java.lang.Enum<E>> void WriteTagMemBytes__(TagFilter target,
			 E bank, int byteaddress, byte[] data) throws ReaderException {
		com.zenmelio.TagFilter tmtf=null;
		if (target != null){
			tmtf=Convert_Type(target);
		}
		// Non-Gen2 bank enums fall back to EPC, the same rule the byte read uses.
		com.zenmelio.Gen2.Bank tmbank=com.zenmelio.Gen2.Bank.EPC;
		if (bank instanceof Gen2.MemBankE){
			tmbank=BankToZenmelioMap.get((Gen2.MemBankE)bank);
		}
		try {
			tmReader.writeTagMemBytes(tmtf,tmbank.ordinal(),byteaddress,data);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}

	@Override
	public void ResetModule_arm7b() throws ReaderException {
		try {
			((SerialReader)tmReader).ResetModule_arm7b();
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
		
	}
	
	@Override
	protected boolean StartTagEvent__()throws ReaderException{
		try {
			tmReader.StartTagEvent__();
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
		// Returns true whenever Convert_Type does not throw. Callers therefore see either true or
		// an exception.
		return true;
	}

	@Override
	protected boolean EndTagEvent__()throws ReaderException{
		try {
			tmReader.EndTagEvent__();
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
		return true;
	}

	@Override
	public void addDataListener(DataListener listener) {	
		// Listeners added here go into the inherited DataListeners collection; this class does not
		// register them on eso.
		DataListeners.add(listener);
		
	}

	@Override
	public void removeDataListener(DataListener listener) {
		DataListeners.remove(listener);
	}
	
	@Override
	public EventSourceObject Eobject(){return eso;}

	@Override
	protected Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type,
			Custom.CustomPara para) throws ReaderException {
		Custom.CustomResult cr = null;
		com.zenmelio.TagFilter tmtf=null;
		try {
	        // Unlike the other tag methods, the filter is converted inside the try block, though
	        // the conversion itself raises no module exception.
	        if (target != null){
			    tmtf=Convert_Type(target);
		    }
			// The command type and parameters are handed to the module unchanged; only the filter
			// is converted.
			cr = tmReader.CustomCmd__(tmtf, type, para);
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
		// Stays null only when Convert_Type returns without throwing.
		return cr;
		
	}

	

	@Override
	protected void BootApp_() throws ReaderException {
		try {
			// read__ also calls this method after specific internal error codes, so a boot failure
			// there surfaces as this method's converted exception.
			tmReader.BootApp();
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}

	@Override
	protected void FirmwareLoad__(String filename) throws ReaderException {
		try {
			tmReader.FirmwareLoad__(filename);
		} catch (IOException ioex) {
			// Only the I/O message is kept. The IOException is not attached as a cause.
			throw new ReaderException(ioex.getMessage());
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}

	@Override
	protected boolean ResetSettings__(boolean flag) {
		// Passes the flag straight to the module with no exception translation; the module's
		// boolean is the result.
		return tmReader.ResetSettings__(flag);
	}

	@Override
	protected void AsyncStartReading__(int option) throws ReaderException {
		try{
			// The stored read plan, simple or multi, is re-applied to the module before starting.
			// baseTime_tm is taken after the start call, and async timestamps are offset by it.
			ReadPlan srp=(ReadPlan) paramGet(ParamNames.Reader_Read_Plan);
			// The stored plan is fetched through paramGet and written back through paramSet, so
			// the module receives the latest plan converted by the Read_Plan Set action.
			paramSet(ParamNames.Reader_Read_Plan,srp);
			tmReader.AsyncStartReading__(option);
            // Recorded only after a successful start. A failed start leaves the previous base in
            // place.
            baseTime_tm=System.currentTimeMillis();
		}
		catch(com.zenmelio.ReaderException e){
			Convert_Type(e);
		}
	}

	@Override
	protected void AsyncStopReading__() throws ReaderException {
		try{
			// Does not reset baseTime_tm, so events that arrive after the stop still use the last
			// start's base.
			tmReader.AsyncStopReading__();
		}
		catch(com.zenmelio.ReaderException e){
			Convert_Type(e);
		}
	}

	

	@Override
	protected int ReadTagLED__(TagFilter target,short timeout,short metaflag,R2000_calibration.TagLED_DATA tagled) throws ReaderException {
		com.zenmelio.TagFilter tmtf = null;
		try{

			if (target != null){
				tmtf=Convert_Type(target);
			}
			// On success, the module's own result is returned.
			return tmReader.ReadTagLED__(tmtf,timeout,metaflag,tagled);
		}
		catch(com.zenmelio.ReaderException e){
			Convert_Type(e);
			// 1 is returned only if Convert_Type returns without throwing.
			return 1;
		}
	}

	@Override
	protected void ReadTagTemperature__() throws ReaderException {
		try {
			// Nothing is returned here; module failures are converted like every other
			// operation's.
			tmReader.ReadTagTemperature__();
		} catch (com.zenmelio.ReaderException e) {
			Convert_Type(e);
		}
	}

	
}
