/*
 * Wraps a DataInputStream, which reads big-endian, and swaps byte order only for ints; single
 * bytes, raw reads and skips pass straight through.
 */
package com.garvirex.graphics.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the WAD's ints low byte first.
 */
public class LittleEndianInputStream
{
	private DataInputStream stream;

	public LittleEndianInputStream(DataInputStream stream)
	{
		this.stream = stream;
	}

	public int readInt() throws IOException
	{
		// Bytes 04 03 02 01 read big-endian as 0x04030201; reversing them gives 0x01020304.
		return Integer.reverseBytes(stream.readInt());
	}

	public int readUnsignedByte() throws IOException
	{
		return stream.readUnsignedByte();
	}

	public int read(byte[] buffer) throws IOException
	{
		// May fill less than the whole buffer; the returned count says how many bytes arrived.
		return stream.read(buffer);
	}

	public int skipBytes(int count) throws IOException
	{
		return stream.skipBytes(count);
	}
}
