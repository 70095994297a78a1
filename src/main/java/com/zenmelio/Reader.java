/*
 * Abstract module-layer reader for one module on a Communication. create returns a SerialReader on
 * that transport, and the reader type does not change which class is built. Subclasses implement
 * connection, parameters, inventory, tag memory access, GPIO, and vendor commands whose names
 * match com.norrilin.Reader's hooks.
 */
package com.zenmelio;

import com.communication.inf.Communication;
import com.norrilin.Custom;
import com.norrilin.EventSourceObject;
import com.norrilin.R2000_calibration;
import com.norrilin.ReaderType;

import java.io.IOException;

/** The module layer: one reader module on a Communication. */
public abstract class Reader {

    /**
     * The module layer's own region names, distinct from com.norrilin.Region.RegionE.
     */
    public enum Region {
        NA, EU, EU2, EU3, KR, IN, PRC, PRC2, OPEN
    }

    /**
     * Immutable pin state: both fields are final, unlike com.norrilin.GPioPin.
     */
    public static class GpioPin {
        public final int id;
        public final boolean high;

        public GpioPin(int id, boolean high) {
            this.id = id;
            this.high = high;
        }
    }

    /**
     * The type argument is not read; every call builds a new SerialReader around comm.
     */
    public static Reader create(Communication comm, ReaderType.ReaderTypeE type) throws ReaderException {
        return new SerialReader(comm);
    }

    public abstract void connect() throws ReaderException;

    public abstract void destroy();

    public abstract Object paramGet(String name) throws ReaderException;

    public abstract void paramSet(String name, Object value) throws ReaderException;

    public abstract EventSourceObject Eobject();

    public abstract TagReadData[] read(long timeout) throws ReaderException;

    /**
     * bank is a plain int here; for Gen2 the ordinal of com.zenmelio.Gen2.Bank is the wire value.
     */
    public abstract short[] readTagMemWords(TagFilter target, int bank, int address, int count) throws ReaderException;

    public abstract byte[] readTagMemBytes(TagFilter target, int bank, int address, int count) throws ReaderException;

    public abstract void writeTagMemWords(TagFilter target, int bank, int address, short[] data) throws ReaderException;

    public abstract void writeTagMemBytes(TagFilter target, int bank, int address, byte[] data) throws ReaderException;

    public abstract void writeTag(TagFilter target, TagData epc) throws ReaderException;

    public abstract void lockTag(TagFilter target, TagLockAction action) throws ReaderException;

    /**
     * Takes the module layer's Gen2.Password, which is not the com.norrilin.Password marker type.
     */
    public abstract void killTag(TagFilter target, Gen2.Password password) throws ReaderException;

    public abstract GpioPin[] gpiGet() throws ReaderException;

    public abstract void gpoSet(GpioPin[] state) throws ReaderException;

    public abstract void StartTagEvent__() throws ReaderException;

    public abstract void EndTagEvent__() throws ReaderException;

    public abstract Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para)
            throws ReaderException;

    public abstract void BootApp() throws ReaderException;

    /**
     * Only this method also declares IOException, alongside ReaderException.
     */
    public abstract void FirmwareLoad__(String filename) throws ReaderException, IOException;

    /**
     * Declares no checked exception and reports its outcome only through the boolean.
     */
    public abstract boolean ResetSettings__(boolean flag);

    public abstract void AsyncStartReading__(int option) throws ReaderException;

    public abstract void AsyncStopReading__() throws ReaderException;

    public abstract int ReadTagLED__(TagFilter target, short timeout, short metaflag, R2000_calibration.TagLED_DATA tagled)
            throws ReaderException;

    public abstract void ReadTagTemperature__() throws ReaderException;
}
