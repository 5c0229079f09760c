/*
 * Builds a 256-entry palette of Color values from RGB565 byte pairs, byte triples, packed 24-bit
 * ints or [r,g,b] rows, and writes it back out as 512 bytes of 16-bit values or as 1024 bytes of
 * blue, green, red and zero. Each constructor picks a decoder by format, and every decoder ends
 * with fillPalette, which pads the list with black. Both writers read entries 0..255 without
 * checking the size, so they depend on that padding. Tiles look up their pixel indices in the list
 * returned by getColors.
 */
package com.garvirex.graphics.entities;

import java.util.ArrayList;
import java.util.List;

public class ColorTable {
	
	public enum PixelFormat {
		RGB565,
		RGB888,
		BGR888
	}
	
	private List<Color> colors;

	/**
	 * Byte input is read as two-byte pairs only for RGB565; both RGB888 and BGR888 take the
	 * three-byte path, so BGR888 bytes are not reordered.
	 */
	public ColorTable(byte[] buffer, PixelFormat format) {
		colors = new ArrayList<Color>();
		switch (format) {
		case RGB565:
			rgb565ToColors(buffer);
			break;
		default:
			rgb888ToColors(buffer);
			break;
		}
	}
	
	/**
	 * For int input only BGR888 swaps channels; RGB565 and RGB888 both take the packed 0xRRGGBB
	 * path.
	 */
	public ColorTable(int[] buffer, PixelFormat format) {
		colors = new ArrayList<Color>();
		switch (format) {
		case BGR888:
			bgr888ToColors(buffer);
			break;
		default:
			rgb888ToColors(buffer);
			break;
		}
	}
	
	public ColorTable(int[][] buffer) {
		colors = new ArrayList<Color>();
		rgb888ToColors(buffer);
	}
	
	public ColorTable(int[] buffer) {
		colors = new ArrayList<Color>();
		rgb888ToColors(buffer);
	}
	
	private void rgb565ToColors(byte[] buffer) {
		for (int i = 0; i < buffer.length; i += 2) {
			// Pairs are little-endian, so the first byte is the low half. The buffer length must
			// be even.
			int val = (buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8);
	
	        int r = (val & 0xF800) >> 11;
	        int g = (val & 0x7E0) >> 5;
	        int b = (val & 0x1F);
	        // scale 5/6-bit channels up to 8 bits
	        r = (r * 527 + 23) >> 6;
	        // 63*259+33 = 16350, and 16350 >> 6 = 255.
	        g = (g * 259 + 33) >> 6;
	        b = (b * 527 + 23) >> 6;
			
			colors.add(new Color(r, g, b));
		}
		// With more than 256 input entries the count goes negative and nothing is added.
		fillPalette(256 - buffer.length / 2);
	}
	
	private void rgb888ToColors(byte[] buffer) {
		for (int i = 0; i < buffer.length; i += 3) {
			int r = buffer[i] & 0xFF;
			int g = buffer[i + 1] & 0xFF;
			int b = buffer[i + 2] & 0xFF;
			colors.add(new Color(r, g, b));
		}
		fillPalette(256 - buffer.length / 3);
	}
	
	private void bgr888ToColors(int[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			int r = (buffer[i] >> 16) & 0xFF;
			int g = (buffer[i] >> 8) & 0xFF;
			int b = buffer[i] & 0xFF;
			// Bits 16–23 become blue and the low byte becomes red.
			colors.add(new Color(b, g, r));
		}
		fillPalette(256 - buffer.length);
	}
	
	private void rgb888ToColors(int[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			int r = (buffer[i] >> 16) & 0xFF;
			int g = (buffer[i] >> 8) & 0xFF;
			int b = buffer[i] & 0xFF;
			colors.add(new Color(r, g, b));
		}
		fillPalette(256 - buffer.length);
	}
	
	private void rgb888ToColors(int[][] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			int r = buffer[i][0];
			int g = buffer[i][1];
			int b = buffer[i][2];
			colors.add(new Color(r, g, b));
		}
		fillPalette(256 - buffer.length);
	}
	
	private void fillPalette(int numEntries) {
		for (int i = 0; i < numEntries; i++) {
			colors.add(new Color(0, 0, 0));
		}
	}
	
	/**
	 * Returns the list itself, so changes made through it alter this table.
	 */
	public List<Color> getColors() {
		return colors;
	}
	
	@Override
	public String toString() {
		String string = "";
		for (Color c : colors) {
			string += String.format("%02X ", c.getBlue());
			string += String.format("%02X ", c.getGreen());
			string += String.format("%02X ", c.getRed());
			string += String.format("%02X ", 0);
		}
		return string;
	}
	
	private byte[] colorsToRgb565() {
		byte[] array = new byte[512];
		for (int i = 0; i < 256; i++) {
			Color c = colors.get(i);
			short r = (short)(c.getRed() >> 3);
			short g = (short)(c.getGreen() >> 2);
			short b = (short)(c.getBlue() >> 3);
			// Blue fills the top five bits, green the middle six and red the low five; the low
			// byte is written first.
			int rgb = (b << 11) | (g << 5) | r;
			array[i*2] = (byte)(rgb & 0xFF);
			array[i*2+1] = (byte)((rgb & 0xFF00) >> 8);
		}
		return array;
	}
	
	public byte[] toByteArray(PixelFormat pixelFormat) {
		if (pixelFormat == PixelFormat.RGB565) {
			return colorsToRgb565();
		}
		// Every format other than RGB565 uses this layout: four bytes per entry.
		byte[] array = new byte[1024];
		for (int i = 0; i < 256; i++) {
			Color c = colors.get(i);
			array[i*4] = (byte)c.getBlue();
			array[i*4+1] = (byte)c.getGreen();
			array[i*4+2] = (byte)c.getRed();
			array[i*4+3] = (byte)0;
		}
		return array;
	}

}
