package com.garvirex.graphics;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngWriter;

import com.garvirex.graphics.entities.ColorTable;
import com.garvirex.graphics.entities.IndexedBmp;
import com.garvirex.graphics.entities.IndexedRle;
import com.garvirex.graphics.entities.Tile;
import com.garvirex.graphics.util.LittleEndianInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a little-endian WAD: a 400-byte header, a counted list of color tables, then a counted
 * list of tiles. Each tile ends with the index of its color table.
 */
public class WadReader
{
	private LittleEndianInputStream stream;
	private String outputDir;

	private List<ColorTable> colorTables = new ArrayList<>();
	private List<Tile> tiles = new ArrayList<>();

	public WadReader(DataInputStream stream)
	{
		this.stream = new LittleEndianInputStream(stream);
	}

	/**
	 * Every tile is decoded before any PNG is written, so a read error stops extraction before any
	 * output file is created.
	 */
	public void readWad(String outputDir) throws IOException
	{
		this.outputDir = outputDir;
		readHeader();

		// read all the color tables
		int numColorTables = stream.readInt();

		for (int i = 0; i < numColorTables; i++)
		{
			readColorTable();
		}

		// read all textures/sprites
		int numTiles = stream.readInt();

		for (int i = 0; i < numTiles; i++)
		{
			readTile();
		}
		
		for(Tile t : tiles)
		{
			writePng(t);
		}
	}

	private void readHeader() throws IOException
	{
		stream.skipBytes(400);
	}

	private void readColorTable() throws IOException
	{
		// 512 bytes hold the color table's entries in RGB565, two bytes each.
		byte[] buffer = new byte[512];
		stream.read(buffer);

		colorTables.add(new ColorTable(buffer, ColorTable.PixelFormat.RGB565));

		// next follow 13 byte long block of zeroes
		stream.skipBytes(13);
	}

	private void readTile() throws IOException
	{
		// read file name
		byte[] buffer = new byte[32];
		stream.read(buffer);
		String filename = new String(buffer);
		// remove trailing zeroes
		filename = filename.substring(0, filename.indexOf(0));

		int filesize = stream.readInt();
		stream.skipBytes(12);
		int height   = stream.readInt();
		int width    = stream.readInt();
		stream.skipBytes(8);

		// The suffix test is case-sensitive; every other name is read as a raw indexed bitmap.
		if (filename.endsWith(".RLE"))
		{
			readRle(filename, filesize, width, height);
		}
		else
		{
			readBmp(filename, filesize, width, height);
		}
	}

	private void readRle(String filename, int filesize, int width, int height) throws IOException
	{
		IndexedRle rle = new IndexedRle(filename, width, height);

		while (true)
		{
			// check if the bitmap is full
			if (rle.isFull())
			{
				// skip the length-prefixed block that follows the pixel data
				stream.skipBytes(stream.readInt());

				// the next int indicates which color table to use
				int colorTableIndex = stream.readInt();
				// The index must refer to a table already read; otherwise get throws.
				rle.setColorTable(colorTables.get(colorTableIndex));
				
				tiles.add(rle);

				return;
			}

			// check for space, transparency and partial transparency markers
			int marker = stream.readUnsignedByte();

			switch (marker)
			{
			// 0xFF n: n transparent pixels, with no index bytes following.
			case 0xFF:
				rle.addTransparentPixels(stream.readUnsignedByte());
				break;
			// 0xFE n: n semi-transparent pixel indices follow.
			case 0xFE:
				marker = stream.readUnsignedByte();
				byte[] buffer = new byte[marker];
				stream.read(buffer);
				rle.addSemiTransparentPixels(buffer);
				break;
			// Any other marker is itself the count of opaque pixel indices that follow, so opaque
			// runs hold 0..253 pixels.
			default:
				buffer = new byte[marker];
				stream.read(buffer);
				rle.addOpaquePixels(buffer);
				break;
			}
		}
	}

	private void readBmp(String filename, int filesize, int width, int height) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		for (int i = 0; i < height; i++)
		{
			// Each row is width index bytes plus a 2-byte terminator; width 10 and height 3 use 36
			// bytes, plus 1 file terminator byte.
			byte[] line = new byte[width];
			// read raw pixel data
			stream.read(line);
			// skip 2 bytes - pixel sequence terminator
			stream.skipBytes(2);
			
			outputStream.write(line);
		}

		// skip 1 byte - file terminator
		stream.skipBytes(1);

		byte[] ind = outputStream.toByteArray();
		int[] indices = new int[ind.length];
		
		for (int i = 0; i < indices.length; i++)
			indices[i] = ind[i] & 0xFF;

		// the next int indicates which color table to use
		int colorTableIndex = stream.readInt();

		tiles.add(new IndexedBmp(filename, width, height, indices, colorTables.get(colorTableIndex)));
	}

	private void writePng(Tile tile)
	{
		String filename = tile.getFilename() + ".png";
		
		FileOutputStream fos;
		
		// the tile name must be a plain file name inside the output directory
		if (!new File(filename).getName().equals(filename))
		{
			System.out.println("Couldn't open " + filename + "!");
			return;
		}
		
		try
		{
			fos = new FileOutputStream(new File(outputDir + filename));
		} catch (FileNotFoundException ex)
		{
			System.out.println("Couldn't open " + filename + "!");
			return;
		}
		
		int width = tile.getWidth();
		int height = tile.getHeight();

		BufferedOutputStream outputStream = new BufferedOutputStream(fos);
		// 8 bits per channel, with an alpha channel only when the tile reports one.
		ImageInfo imgInfo = new ImageInfo(width, height, 8, tile.getAlpha());
		PngWriter writer = new PngWriter(outputStream, imgInfo);

		int[][] bitmap = tile.getBitmap32();

		// write row by row
		for (int h = 0; h < height; h++)
		{
			writer.writeRowInt(bitmap[h]);
		}

		writer.end();
	}
}
