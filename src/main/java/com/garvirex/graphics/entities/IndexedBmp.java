/*
 * Holds an opaque image as a row-major array of palette indices. getBitmap32 expands it to RGB
 * rows through the ColorTable, and getWadTile writes Tile's header followed by the raw index
 * bytes. rearrangeBitmap rewrites the indices in place, which changes what both output methods
 * produce.
 */
package com.garvirex.graphics.entities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class IndexedBmp extends Tile {
	
	private int[] indices;

	public IndexedBmp(String filename, int width, int height, int[] indices, ColorTable colorTable) {
		super(filename, width, height, false, colorTable);
		this.indices = indices;
	}

	@Override
	public int[][] getBitmap32() {
		// Three ints per pixel (red, green, blue). indices must hold width*height entries.
		int[][] bitmap = new int[height][width * 3];
		List<Color> colors = colorTable.getColors();
		for (int h = 0; h < height; h++) {
			for (int w = 0; w < width; w++) {
				int index = indices[h * width + w];
				Color color = colors.get(index);
				bitmap[h][w * 3] = color.getRed();
				bitmap[h][w * 3 + 1] = color.getGreen();
				bitmap[h][w * 3 + 2] = color.getBlue();
			}
		}
		return bitmap;
	}

	@Override
	public byte[] getWadTile() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each row is width bytes plus two trailing bytes, with one final byte at the end. For
		// width 4 and height 2 this gives 2*6+1 = 13.
		int size = height * (width + 2) + 1;
		byte[] header = getTileHeader(size, Type.BMP);
		stream.write(header);

		//data
		for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
            	stream.write(indices[h * width + w]);
            }
            
            //trailing 2 bytes
            stream.write(indices[h * width]);
            stream.write(indices[h * width + 1]);
        }
		stream.write(indices[2]);

		return stream.toByteArray();
	}

	@Override
	public void rearrangeBitmap(int[] map) {
		// The constructor keeps the caller's array, so the caller's array changes too. map must
		// cover every index value.
		for (int i = 0; i < indices.length; i++) {
			indices[i] = map[indices[i]];
		}
	}

}
