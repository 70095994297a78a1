package com.norrilin;

/** The caller's listener: tags from reading, and status (a String, or a Float progress of a firmware load). */
public interface DataListener {

	void ReadData(Reader reader, TagReadData[] tags);

	void StatusData(Reader reader, Object status);
}
