/*
 * Abstract base for indexed tiles. It keeps the name with any .RLE or .BMP suffix removed, the
 * dimensions, the alpha flag and a ColorTable that can be replaced. It also builds the fixed
 * 64-byte header that subclasses write before their data. Subclasses supply the expansion to RGB
 * or RGBA, the serialization and the index remapping.
 */
package com.garvirex.graphics.entities;

import com.garvirex.graphics.util.Helper;

import java.io.IOException;

public abstract class Tile {
	
	protected String filename;
	protected int width;
	protected int height;
	
	protected boolean hasAlphaChannel;
	
	protected ColorTable colorTable;
	
	public enum Type {
		BMP,
		RLE
	};
	
	public Tile(String filename, int width, int height, boolean hasAlphaChannel, ColorTable colorTable) {
		setFilename(filename);
		this.width = width;
		this.height = height;
		this.hasAlphaChannel = hasAlphaChannel;
		this.colorTable = colorTable;
	}
	
	/**
	 * The suffix match is case-sensitive, and a null name throws.
	 */
	public void setFilename(String filename) {
		if (filename.endsWith(".RLE") || filename.endsWith(".BMP"))
			filename = filename.substring(0, filename.length() - 4);
		this.filename = filename;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public boolean getAlpha() {
		return hasAlphaChannel;
	}
	
	public void setColorTable(ColorTable colorTable) {
		this.colorTable = colorTable;
	}
	
	public ColorTable getColorTable() {
		return colorTable;
	}
	
	public abstract int[][] getBitmap32();
	
	public abstract byte[] getWadTile() throws IOException;
	
	protected byte[] getTileHeader(int size, Type type) {
        byte[] header = new byte[64];

        String extension;
        if (type == Type.BMP) {
			extension = ".BMP";
		}
        else extension = ".RLE";
        // Drops the last four characters of the stored name, which setFilename has already
        // stripped, and then appends the extension.
        byte[] nameB = (this.filename.substring(0, this.filename.length()-4) + extension).getBytes();
        byte[] sizeB = Helper.intToByteArray(size);
        byte[] widthB = Helper.intToByteArray(width);
        byte[] heightB = Helper.intToByteArray(height);

        // Name bytes past 32 are overwritten by the size field, and a name longer than 64 bytes
        // makes the copy throw.
        System.arraycopy(nameB, 0, header, 0, nameB.length);
        System.arraycopy(sizeB, 0, header, 32, 4);
        // Height goes at offset 48, before width at 52.
        System.arraycopy(heightB, 0, header, 48, 4);
        System.arraycopy(widthB, 0, header, 52, 4);

        // Only RLE headers get these fixed bytes; byte 56 is set for both types.
        if (type == Type.RLE)
        {
            header[40] = 0x03;
            header[44] = (byte) 0xFF;
            header[45] = (byte) 0xFF;
            header[46] = (byte) 0xFF;
            header[47] = (byte) 0xFF;
            header[60] = 0x04;
        }
        header[56] = 0x08;

        return header;
    }
	
	public abstract void rearrangeBitmap(int[] map);

}
