package com.garvirex.graphics;

import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;

import com.garvirex.graphics.entities.ColorTable;
import com.garvirex.graphics.entities.IndexedBmp;
import com.garvirex.graphics.entities.IndexedRle;
import com.garvirex.graphics.entities.Tile;
import com.garvirex.graphics.util.Helper;
import com.idrsolutions.image.png.PngCompressor;
import com.jhlabs.image.OctTreeQuantizer;
import com.jhlabs.image.Quantizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.IntStream;

/**
 * This class creates a new WAD file from folder containing PNG files.<br/>
 * Only files with the PNG extension are used, everything else is ignored.<br/>
 * 
 * Tiles whose names begin with "-RUINA00", "-RUINA01", "-RUINA02" or "-RUINA06"
 * are not written themselves; instead the bundled RLE resources of the same names
 * are appended, sharing the bundled "-RUINA.PAL" color table.
 */
public class WadWriter
{
	/**
	 * One bit per bundled resource, so each is appended at most once even when several tiles share
	 * a prefix.
	 */
	public static final int RUINA00 = 1;
	public static final int RUINA01 = 1 << 1;
	public static final int RUINA02 = 1 << 2;
	public static final int RUINA06 = 1 << 3;
	
	/**
	 * Fallback for PNGs the compressor cannot turn into a palette image: an octree quantizer
	 * builds the palette instead.
	 */
	private Tile quantizeWithOctree(File file)
	{
		PngReader pngReader = new PngReader(file);

		String filename = file.getName();

		int width = pngReader.imgInfo.cols;
		int height = pngReader.imgInfo.rows;
		int channels = pngReader.imgInfo.alpha ? 4 : 3;
		int bitmap[] = new int[height * width];
		int mask[] = new int[height * width];

		// read image data row-by-row
		for (int h = 0; h < height; h++)
		{
			ImageLineInt line = (ImageLineInt) pngReader.readRow(h);

			int[] scanline = line.getScanline();

			for (int w = 0, i = 0; w < width; w++, i += channels)
			{
				// encode RGB values into ints
				bitmap[w + h * width] = scanline[i] + (scanline[i + 1] << 8) + (scanline[i + 2] << 16);

				if (channels == 4)
				{
					// create a mask
					// we use 1 byte to represent one of 3 states:
					// black ( 0) - full transparency
					// white (255) - full opacity
					// grey  (127) - semi-transparency - mix of wad color and screen background
					int alpha = scanline[i + 3];

					if (alpha < 85)
						alpha = 0;
					else if (alpha > 170)
						alpha = 255;
					else
						alpha = 127;

					// One value per pixel, so the opacity test below can compare the sum against
					// 255 per pixel.
					mask[w + h * width] = alpha;
				}
			}
		}
		pngReader.end();
		
		// Build the color table
		Quantizer quantizer = new OctTreeQuantizer();
		quantizer.addPixels(bitmap, 0, bitmap.length);
		int[] palette = quantizer.buildColorTable();
		
		ColorTable colorTable = new ColorTable(palette);
		
		int[] indices = new int[height * width];
		
		// Finally replace the image data with indices
		for (int i = 0; i < bitmap.length; i++)
		{
			indices[i] = quantizer.getIndexForColor(bitmap[i]);
		}

		if (channels == 3)
		{
			return new IndexedBmp(filename, width, height, indices, colorTable);
		}

		// if every pixel is fully opaque, write it as BMP tile
		int sum = IntStream.of(mask).sum();
		// A 4x2 image is fully opaque only if the sum is 8*255=2040; any lower alpha level lowers
		// the sum.
		if (sum == width * height * 255)
		{
			return new IndexedBmp(filename, width, height, indices, colorTable);
		}

		return new IndexedRle(filename, width, height, indices, mask, colorTable);
	}

	/**
	 * Uses the compressor's palette and indices when it yields an indexed PNG; transparency is
	 * still read from the original file.
	 */
	private Tile quantize(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// compress the PNG
		PngCompressor.compress(in, out);
		in.close();
		
		// now try to read it and check if it has indexed palette
		InputStream indexedFile = new ByteArrayInputStream(out.toByteArray());
		
		PngReader pngReaderIndexed = new PngReader(indexedFile);
		
		if(!pngReaderIndexed.imgInfo.indexed)
		{
			pngReaderIndexed.end();
			return quantizeWithOctree(file);
		}
		
		
		// reopen the file, we need color channels
		PngReader pngReader = new PngReader(file);

		int width = pngReader.imgInfo.cols;
		int height = pngReader.imgInfo.rows;
		int indices[] = new int[height * width];
		int mask[] = new int[height * width];
		int channels = pngReader.imgInfo.alpha ? 4 : 3;

		// we don't need RGB values here, so just find out which pixels have
		// transparency
		if (channels == 4)
		{
			for (int h = 0; h < height; h++)
			{
				ImageLineInt line = (ImageLineInt) pngReader.readRow(h);

				int[] scanline = line.getScanline();

				for (int w = 0, i = 0; w < width; w++, i += 4)
				{
					int alpha = scanline[i + 3];

					if (alpha < 85)
						alpha = 0;
					else if (alpha > 170)
						alpha = 255;
					else
						alpha = 127;

					mask[w + h * width] = alpha;
				}
			}
		}
		pngReader.end();

		PngChunkPLTE palette = pngReaderIndexed.getMetadata().getPLTE();
		int numEntries = palette.getNentries();
		int[] pal = new int[numEntries];
		
		// get the color table
		for (int i = 0; i < numEntries; i++)
		{
			pal[i] = palette.getEntry(i);
		}

		// PLTE entries are taken as BGR888.
		ColorTable colorTable = new ColorTable(pal, ColorTable.PixelFormat.BGR888);

		// read the pixel data
		for (int h = 0; h < height; h++)
		{
			ImageLineInt line = (ImageLineInt) pngReaderIndexed.readRow(h);

			int[] scanline = line.getScanline();
			// An indexed PNG has one sample per pixel, so width samples form one row of indices.
			System.arraycopy(scanline, 0, indices, h * width, width);
		}
		
		pngReaderIndexed.end();
		
		String filename = file.getName();
		
		if (channels == 3)
		{
			return new IndexedBmp(filename, width, height, indices, colorTable);
		}

		// if every pixel is fully opaque, write it as BMP tile
		int sum = IntStream.of(mask).sum();
		
		if(sum == width * height * 255)
		{
			return new IndexedBmp(filename, width, height, indices, colorTable);
		}
		

		return new IndexedRle(filename, width, height, indices, mask, colorTable);
	}
	
	private void writeWad(String wadFilename, List<Tile> tileList, boolean allowOverwriting)
	{
		File f = new File(wadFilename);
		
		// The GUI passes true, so it never prompts.
		if(f.exists() && !allowOverwriting)
		{
			System.out.print("File aready exists!\nDo you want to overwrite it? (Y)ES / (N)O: ");
			
			Scanner sc = new Scanner(System.in);
			String answer = sc.next().toUpperCase();
			sc.close();
			
			// Any answer not starting with Y returns without writing.
			if(answer.charAt(0) != 'Y')
				return;
		}
			
		int ruinaFlags = 0;
		FileOutputStream stream = null;
		
		try
		{
			int numTiles = tileList.size();
			int numRuinaTiles = 0;
			List<Tile> toRemove = new ArrayList<>();
			
			for(int i = 0; i < numTiles; i++)
			{
				Tile t = tileList.get(i);
				String name = t.getFilename();
				
				// Only the four prefixes below are replaced; other "-RUINA" names are written as
				// normal tiles.
				if(!name.startsWith("-RUINA"))
				{
					continue;
				}
				
				if(name.startsWith("-RUINA00"))
				{
					ruinaFlags |= RUINA00;
					numRuinaTiles++;
					toRemove.add(t);
				}
				else if(name.startsWith("-RUINA01"))
				{
					ruinaFlags |= RUINA01;
					numRuinaTiles++;
					toRemove.add(t);
				}
				else if(name.startsWith("-RUINA02"))
				{
					ruinaFlags |= RUINA02;
					numRuinaTiles++;
					toRemove.add(t);
				}
				else if(name.startsWith("-RUINA06"))
				{
					ruinaFlags |= RUINA06;
					numRuinaTiles++;
					toRemove.add(t);
				}
			}
			
			// Replaced tiles are removed before counting, so each remaining tile's position equals
			// its color table index.
			tileList.removeAll(toRemove);
			numTiles = tileList.size();
			
			stream = new FileOutputStream(wadFilename);
			
			// header is 400 bytes long
			stream.write(new byte[400]);
			// write number of color tables
			stream.write(Helper.intToByteArray(numTiles + (numRuinaTiles == 0 ? 0 : 1)));
			
			for(int i = 0; i < numTiles; i++)
			{
				Tile t = tileList.get(i);
				ColorTable colorTable = t.getColorTable();
				// Color table data
				stream.write(colorTable.toByteArray(ColorTable.PixelFormat.RGB565));
				
				// Color table trailer
				stream.write(new byte[13]);
			}
			
			if(numRuinaTiles != 0)
			{
				// The shared palette follows every tile table, so its index is numTiles.
				writeResource(stream, "-RUINA.PAL");
			}
			
			// write number of resources: one per set flag, as only those are appended below
			stream.write(Helper.intToByteArray(numTiles + Integer.bitCount(ruinaFlags)));
			
			for(int i = 0; i < numTiles; i++)
			{
				Tile t = tileList.get(i);
				
				// now write tile information
				stream.write(t.getWadTile());
				// the end of tile resource is always tile's index in WAD file
				stream.write(Helper.intToByteArray(i));
			}
			
			if(numRuinaTiles != 0)
			{
				// E.g. with 3 written tiles all bundled resources use color table 3.
				byte[] paletteIndex = Helper.intToByteArray(numTiles);
				
				if((ruinaFlags & RUINA00) == RUINA00)
				{
					writeResource(stream, "-RUINA00.RLE");
					stream.write(paletteIndex);
				}
				
				if((ruinaFlags & RUINA01) == RUINA01)
				{
					writeResource(stream, "-RUINA01.RLE");
					stream.write(paletteIndex);
				}
				
				if((ruinaFlags & RUINA02) == RUINA02)
				{
					writeResource(stream, "-RUINA02.RLE");
					stream.write(paletteIndex);
				}
				
				if((ruinaFlags & RUINA06) == RUINA06)
				{
					writeResource(stream, "-RUINA06.RLE");
					stream.write(paletteIndex);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(stream != null)
					stream.close();
			}
			catch (IOException e) {}
		}
	}
	
	private void writeResource(FileOutputStream stream, String resname) throws IOException
	{
		// getResourceAsStream returns null for a missing resource, so the first read would throw
		// NullPointerException.
		final InputStream input = getClass().getResourceAsStream("/res/" + resname);
		byte[] buffer = new byte[1024];
		
		for(int len = input.read(buffer); len != -1; len = input.read(buffer))
		{
			stream.write(buffer, 0, len);
		}
		input.close();
	}
	
	public void init(String inputFolderName, boolean allowOverwriting) throws IOException
	{
		List<Tile> tileList = new ArrayList<>();
		
		File inputFolder = new File(inputFolderName);
		
		if(!inputFolder.exists())
		{
			throw new IOException("Folder not found!");
		}
		if(!inputFolder.isDirectory())
		{
			throw new IOException("Not a folder!");
		}
		
		File[] files = inputFolder.listFiles();
		
		if(files == null)
		{
			throw new IOException("Could not read files from folder!");
		}
		
		// go through all files in that folder
		for(File f : files)
		{
			String name = f.getName().toUpperCase();
			if(name.length() > 4 && name.endsWith(".PNG"))
			{
				Tile t = quantize(f);
				tileList.add(t);
			}
		}
		
		// An empty folder fails here, before any WAD file is created.
		if(tileList.size() == 0)
		{
			throw new IOException("No PNG files found!");
		}
		
		// Uppercasing the folder's own name makes the suffix check below case-insensitive and the
		// WAD name uppercase; the path to it stays as given.
		inputFolderName = new File(inputFolder.getParentFile(), inputFolder.getName().toUpperCase()).getPath();
		
		// "X.WAD.FILES" becomes "X", so the result is "X.WAD", the name the extraction folder came
		// from.
		if(inputFolderName.length() > 10 && inputFolderName.endsWith(".WAD.FILES"))
		{
			inputFolderName = inputFolderName.substring(0, inputFolderName.length() - 10);
		}
		
		writeWad(inputFolderName + ".WAD", tileList, allowOverwriting);
	}
}
