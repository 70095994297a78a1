package com.communication.inf;

/**
 * The transport to a reader module (serial port, socket, ...). The SDK's caller implements it and
 * hands it to com.norrilin.Reader.Create.
 */
public interface Communication {

	String Comm_GetAddr();

	void Comm_SetParam(String name, Object value);

	Object Comm_GetParam(String name);

	/**
	 * Fills exactly len bytes of buf from off, or throws once the transport's wait runs out.
	 */
	void Comm_Read(byte[] buf, int off, int len) throws CommunicationException;

	void Comm_Write(byte[] buf, int off, int len) throws CommunicationException;

	/** Drops whatever the transport has received and not yet read. */
	void Comm_Clear();
}
