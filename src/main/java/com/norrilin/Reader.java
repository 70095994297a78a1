/*
 * Create builds a ZenmeLioReader on the caller's transport and records any GPIO-switched antenna
 * count the transport reports. It also routes events to the caller's DataListeners and then
 * initialises the reader through InitMrdr. Each public operation forwards to a protected abstract
 * hook with the same name plus underscores. Parameters live in a map of named Settings, each with
 * a type, a stored value, a writable flag and an action. paramGet passes the stored value through
 * the action's Get. paramSet checks the writable flag and the type, then stores whatever the
 * action's Set returns.
 */
package com.norrilin;

import com.communication.inf.Communication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's reader. Create makes one on the caller's transport; each public call hands on to the
 * hook of the implementation (ZenmeLioReader), and parameters live in a table of named settings.
 */
public abstract class Reader {

	/** Reads a parameter's value (given the stored one) and writes it (returning what to store). */
	public interface SettingAction {
		/**
		 * Get receives the stored value, and what it returns is what paramGet gives the caller,
		 * which may differ from the stored value.
		 */
		Object Get(Object val) throws ReaderException;

		/**
		 * Set receives the caller's value, which may be null, and its return value becomes the new
		 * stored value.
		 */
		Object Set(Object val) throws ReaderException;
	}

	/**
	 * Set always throws. paramSet rejects non-writable settings first, so this throw is reached
	 * only by a setting that is marked writable but uses this action.
	 */
	public static abstract class ReadOnlyAction implements SettingAction {
		@Override
		public Object Set(Object val) throws ReaderException {
			throw new ReaderException("read only parameter");
		}
	}

	/**
	 * type is checked by paramSet against incoming values. value starts as given to addParam and
	 * then holds what the action's Set last returned.
	 */
	static class Setting {
		Class<?> type;
		Object value;
		boolean writable;
		SettingAction action;
	}

	/**
	 * Keyed by parameter name; adding a name a second time replaces the earlier Setting.
	 */
	private final Map<String, Setting> params = new HashMap<String, Setting>();

	/**
	 * A copy-on-write list lets listeners be added or removed while an event is being delivered.
	 */
	protected List<DataListener> DataListeners = new CopyOnWriteArrayList<DataListener>();

	/**
	 * Create fills this before InitMrdr runs, so the implementation can see the GPIO antenna setup
	 * during initialisation.
	 */
	protected HardWareDetector hwdtls_ = new HardWareDetector();

	public static Reader Create(Communication comm, ReaderType.ReaderTypeE type) throws ReaderException {
		final Reader reader = new ZenmeLioReader();
		// A null from the transport means no GPIO switching. Any other value must be an Integer,
		// or the cast throws ClassCastException.
		Object ants = comm.Comm_GetParam(ParamNames.Communication_isGpioCtrant);
		if (ants != null) {
			reader.hwdtls_.isGpioCants = true;
			reader.hwdtls_.GpioCants = (Integer) ants;
		}
		// The listener is registered before InitMrdr, so events raised during initialisation
		// already reach DataListeners.
		reader.Eobject().addDataEventListener(new DataEventListener() {
			@Override
			public void fireCusEvent(DataEvent e) {
				// Every event goes to each listener. A TagReadData[] source goes to ReadData, and
				// any other source, such as a String or a Float progress, goes to StatusData.
				for (DataListener l : reader.DataListeners) {
					if (e.getSource() instanceof TagReadData[])
						l.ReadData(reader, (TagReadData[]) e.getSource());
					else
						l.StatusData(reader, e.getSource());
				}
			}
		});
		// If initialisation throws, the exception propagates and no reader is returned.
		reader.InitMrdr(type, comm);
		return reader;
	}

	/**
	 * After a clear, paramGet and paramSet throw "no such parameter" for every name until addParam
	 * registers it again.
	 */
	protected void paramClear() {
		params.clear();
	}

	protected void addParam(String name, Class<?> type, Object value, boolean writable, SettingAction action) {
		Setting s = new Setting();
		s.type = type;
		s.value = value;
		s.writable = writable;
		s.action = action;
		params.put(name, s);
	}

	/**
	 * Both paramGet and paramSet use this lookup, so an unknown name fails the same way for reads
	 * and writes.
	 */
	private Setting setting(String name) throws ReaderException {
		Setting s = params.get(name);
		if (s == null)
			throw new ReaderException("no such parameter: " + name);
		return s;
	}

	public Object paramGet(String name) throws ReaderException {
		Setting s = setting(name);
		return s.action.Get(s.value);
	}

	public void paramSet(String name, Object value) throws ReaderException {
		Setting s = setting(name);
		// The writable check comes before the type check, so a read-only setting reports read-only
		// even when given a value of the wrong type.
		if (!s.writable)
			throw new ReaderException("read only parameter: " + name);
		// A null value skips the type check and reaches the action's Set.
		if (value != null && !s.type.isInstance(value))
			throw new ReaderException("wrong type for " + name + ": " + value.getClass().getName());
		// If Set throws, the assignment does not happen and the old stored value stays.
		s.value = s.action.Set(value);
	}

	public abstract EventSourceObject Eobject();

	public abstract void addDataListener(DataListener listener);

	public abstract void removeDataListener(DataListener listener);

	public abstract void DisConnect();

	public abstract String[] GetIP_arm7b() throws ReaderException;

	public abstract void SetIP_arm7b(String ip, String subnet, String gateway) throws ReaderException;

	public abstract GPioPin[] GpioGet_arm7b() throws ReaderException;

	public abstract boolean GpioSet_arm7b(GPioPin[] gp) throws ReaderException;

	public abstract void ResetModule_arm7b() throws ReaderException;

	/**
	 * Create calls this once, after wiring the listeners and the GPIO antenna details.
	 */
	protected abstract void InitMrdr(ReaderType.ReaderTypeE type, Communication comm) throws ReaderException;

	protected abstract TagReadData[] read__(long duration) throws ReaderException;

	protected abstract void InitTag__(TagFilter tf, TagData td) throws ReaderException;

	protected abstract void KillTag__(TagFilter target, int password) throws ReaderException;

	protected abstract void LockTag__(TagFilter target, TagLockAction action) throws ReaderException;

	protected abstract <E extends Enum<E>> byte[] ReadTagMemBytes__(TagFilter target, E bank, int byteAddress,
			int byteCount) throws ReaderException;

	protected abstract short[] ReadTagMemWords__(TagFilter target, Gen2.MemBankE bank, int wordAddress,
			int wordCount) throws ReaderException;

	protected abstract void WriteTagMemWords__(TagFilter target, Gen2.MemBankE bank, int address, short[] data)
			throws ReaderException;

	protected abstract <E extends Enum<E>> void WriteTagMemBytes__(TagFilter target, E bank, int byteaddress,
			byte[] data) throws ReaderException;

	protected abstract GPioPin[] GPIGet__() throws ReaderException;

	protected abstract void GPOSet__(GPioPin[] state) throws ReaderException;

	protected abstract boolean StartTagEvent__() throws ReaderException;

	protected abstract boolean EndTagEvent__() throws ReaderException;

	protected abstract Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type,
			Custom.CustomPara para) throws ReaderException;

	protected abstract void BootApp_() throws ReaderException;

	protected abstract void FirmwareLoad__(String filename) throws ReaderException;

	/**
	 * This hook and ResetSettings declare no checked exception and report the outcome only through
	 * the boolean.
	 */
	protected abstract boolean ResetSettings__(boolean flag);

	protected abstract void AsyncStartReading__(int option) throws ReaderException;

	protected abstract void AsyncStopReading__() throws ReaderException;

	/**
	 * The caller supplies tagled, which the implementation fills; the int result is separate from
	 * the tags.
	 */
	protected abstract int ReadTagLED__(TagFilter target, short timeout, short metaflag,
			R2000_calibration.TagLED_DATA tagled) throws ReaderException;

	protected abstract void ReadTagTemperature__() throws ReaderException;

	public TagReadData[] Read(long duration) throws ReaderException {
		return read__(duration);
	}

	public void InitTag(TagFilter tf, TagData td) throws ReaderException {
		InitTag__(tf, td);
	}

	public void KillTag(TagFilter target, int password) throws ReaderException {
		KillTag__(target, password);
	}

	public void LockTag(TagFilter target, TagLockAction action) throws ReaderException {
		LockTag__(target, action);
	}

	public <E extends Enum<E>> byte[] ReadTagMemBytes(TagFilter target, E bank, int byteAddress, int byteCount)
			throws ReaderException {
		return ReadTagMemBytes__(target, bank, byteAddress, byteCount);
	}

	public short[] ReadTagMemWords(TagFilter target, Gen2.MemBankE bank, int wordAddress, int wordCount)
			throws ReaderException {
		return ReadTagMemWords__(target, bank, wordAddress, wordCount);
	}

	public void WriteTagMemWords(TagFilter target, Gen2.MemBankE bank, int address, short[] data)
			throws ReaderException {
		WriteTagMemWords__(target, bank, address, data);
	}

	public <E extends Enum<E>> void WriteTagMemBytes(TagFilter target, E bank, int byteaddress, byte[] data)
			throws ReaderException {
		WriteTagMemBytes__(target, bank, byteaddress, data);
	}

	public GPioPin[] GPIGet() throws ReaderException {
		return GPIGet__();
	}

	public void GPOSet(GPioPin[] state) throws ReaderException {
		GPOSet__(state);
	}

	public boolean StartTagEvent() throws ReaderException {
		return StartTagEvent__();
	}

	public boolean EndTagEvent() throws ReaderException {
		return EndTagEvent__();
	}

	public Custom.CustomResult CustomCmd(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para)
			throws ReaderException {
		return CustomCmd__(target, type, para);
	}

	public void BootApp() throws ReaderException {
		BootApp_();
	}

	public void FirmwareLoad(String filename) throws ReaderException {
		FirmwareLoad__(filename);
	}

	public boolean ResetSettings(boolean flag) {
		return ResetSettings__(flag);
	}

	public void AsyncStartReading(int option) throws ReaderException {
		AsyncStartReading__(option);
	}

	public void AsyncStopReading() throws ReaderException {
		AsyncStopReading__();
	}

	public int ReadTagLED(TagFilter target, short timeout, short metaflag, R2000_calibration.TagLED_DATA tagled)
			throws ReaderException {
		return ReadTagLED__(target, timeout, metaflag, tagled);
	}

	public void ReadTagTemperature() throws ReaderException {
		ReadTagTemperature__();
	}
}
