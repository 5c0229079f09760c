package com.garvirex.graphics;

import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import net.sf.image4j.codec.bmp.BMPEncoder;

/**
 * This class takes PNG as parameter and outputs BMP converted from that PNG,
 * together with a BMP mask built from its alpha channel.
 * 
 * @see com.garvirex.graphics.WadReader
 * @see net.sf.image4j.codec.bmp.BMPEncoder
 *
 */
public class PngToBmp
{
	/**
	 * Writes "<name>.bmp" and "<name>.mask.bmp" next to the PNG. The name loses its last four
	 * characters, so the input must end in a four-character extension such as ".png".
	 */
	public static void convertPng(File file)
	{
		PngReader pngReader = new PngReader(file);

		String filename = file.getAbsolutePath();
		// remove the extension (4 characters)
		filename = filename.substring(0, filename.length() - 4);

		int width = pngReader.imgInfo.cols;
		int height = pngReader.imgInfo.rows;
		int bitmap[] = new int[height * width];
		int mask[] = new int[height * width];
		// Only RGB and RGBA layouts are handled; the channel count sets the scanline stride.
		int channels = pngReader.imgInfo.alpha ? 4 : 3;

		// read image data row-by-row
		for (int h = 0; h < height; h++)
		{
			ImageLineInt line = (ImageLineInt) pngReader.readRow(h);

			int[] scanline = line.getScanline();

			for (int w = 0, i = 0; w < width; w++, i += channels)
			{
				// encode RGB values into ints
				bitmap[w + h * width] = scanline[i + 2] + (scanline[i + 1] << 8) + (scanline[i] << 16);
				
				if (channels == 4)
				{
					// create a mask
					// we use 1 byte to represent one of 3 states:
					// black ( 0) - full transparency
					// white (255) - full opacity
					// grey  (127) - semi-transparency - mix of wad color and screen background
					int alpha = scanline[i + 3];

					// Alpha 0..84 maps to 0, 85..170 to 127 and 171..255 to 255.
					if (alpha < 85)
						alpha = 0;
					else if (alpha > 170)
						alpha = 255;
					else
						alpha = 127;

					// The level is copied into all three channels so the mask BMP shows it as
					// grey, e.g. 127 gives 0x7F7F7F.
					mask[w + h * width] = alpha + (alpha << 8) + (alpha << 16);
				}
				else
				{
					// no alpha channel: every pixel is fully opaque
					mask[w + h * width] = 0xFFFFFF;
				}
			}
		}
		pngReader.end();

		int[] bitMasks = { 0xff0000, 0xff00, 0xff, 0xff000000 };
		SinglePixelPackedSampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height,
				bitMasks);
		DataBufferInt db = new DataBufferInt(bitmap, bitmap.length);
		WritableRaster wr = Raster.createWritableRaster(sm, db, new Point());
		BufferedImage image = new BufferedImage(ColorModel.getRGBdefault(), wr, false, null);

		// build the mask image with the same sample model;
		// images without transparency get an all-white mask
		db = new DataBufferInt(mask, mask.length);
		wr = Raster.createWritableRaster(sm, db, new Point());
		BufferedImage imageMask = new BufferedImage(ColorModel.getRGBdefault(), wr, false, null);

		// Use the 'image4j' class to write everything to BMP file
		try
		{
			BMPEncoder.write(image, new File(filename + ".bmp"));
			BMPEncoder.write(imageMask, new File(filename + ".mask.bmp"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
