/*
 * Small byte helpers: little-endian int encoding and unboxing of Byte arrays.
 */
package com.garvirex.graphics.util;

public class Helper
{
	/**
	 * Four bytes, low byte first, as WadReader reads them back.
	 */
	public static byte[] intToByteArray(int value)
	{
		// For example, 0x01020304 gives the bytes 04 03 02 01.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] toPrimitive(Byte[] array)
	{
		byte[] result = new byte[array.length];
		for (int i = 0; i < array.length; i++)
			result[i] = array[i];
		return result;
	}
}
