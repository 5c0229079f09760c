/*
 * Stores a paletted image as interleaved index/alpha pairs, where the alpha is 0 for transparent,
 * 127 for semi-transparent or 255 for opaque. The pairs come either from parallel index and mask
 * arrays or, run by run, from the add methods, which move a row/column cursor. getBitmap32 expands
 * the pairs to RGBA through the color table. getWadTile run-length encodes each row by alpha
 * class, then writes Tile's header, the encoded rows and a table of row offsets. The builder path
 * starts with no color table, so setColorTable must be called before getBitmap32.
 */
package com.garvirex.graphics.entities;

import com.garvirex.graphics.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IndexedRle extends Tile {
	
	private int[][] bitmap; //every pixel needs 2 values (index and mask)
	/**
	 * The cursor for the add methods: a row, and a position within the row counted in ints, two
	 * per pixel.
	 */
	private int heightIndex;
	private int widthIndex;

	public IndexedRle(String filename, int width, int height) {
		super(filename, width, height, true, null);
		bitmap = new int[height][width * 2];
		heightIndex = 0;
		widthIndex = 0;
	}
	
	public IndexedRle(String filename, int width, int height, int[] indices, int[] mask, ColorTable colorTable) {
		super(filename, width, height, true, colorTable);
		this.colorTable = colorTable;
		createBitmap(indices, mask);
	}
	
	/**
	 * indices and mask are row-major with width*height entries each; each mask value becomes that
	 * pixel's alpha slot.
	 */
	public void createBitmap(int[] indices, int[] mask) {
		bitmap = new int[height][width * 2];
		for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
            	bitmap[h][w*2] = indices[h * width + w];
            	bitmap[h][w*2+1] = mask[h * width + w];
            }
        }
	}
	
	public boolean isFull() {
		if (heightIndex == height) return true;
		else return false;
	}
	
	/**
	 * The row advances only when it is exactly full. Each add method checks once, after its whole
	 * run, so a run must not cross a row end or it writes past the row and throws. Once isFull is
	 * true, further adds throw.
	 */
	private void checkLineEnd() {
		if (widthIndex == width*2) {
			heightIndex++;
			widthIndex = 0;
		}
	}
	
	public void addTransparentPixels(int count) {
		for (int i = 0; i < count; i++) {
			bitmap[heightIndex][widthIndex++] = 0;
			bitmap[heightIndex][widthIndex++] = 0;
		}
		checkLineEnd();
	}
	
	public void addSemiTransparentPixels(byte[] indices) {
		for (int i = 0; i < indices.length; i++) {
			bitmap[heightIndex][widthIndex++] = (indices[i] & 0xFF);
			// 127 marks semi-transparent, and getRleTile groups runs by this value.
			bitmap[heightIndex][widthIndex++] = 127;
		}
		checkLineEnd();
	}
	
	public void addOpaquePixels(byte[] indices) {
		for (int i = 0; i < indices.length; i++) {
			bitmap[heightIndex][widthIndex++] = (indices[i] & 0xFF);
			bitmap[heightIndex][widthIndex++] = 255;
		}
		checkLineEnd();
	}
	
	@Override
	public int[][] getBitmap32() {
		int[][] bitmap32 = new int[height][width * 4];
		List<Color> colors = colorTable.getColors();
		for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
            	int index = bitmap[h][w*2];
            	int alpha = bitmap[h][w*2+1];
            	Color color = colors.get(index);
            	// An alpha of zero yields all-zero RGBA whatever the palette entry; any other
            	// alpha passes through unchanged. The index is still looked up, so it must be
            	// valid.
            	if (alpha == 0) {
            		bitmap32[h][w * 4] = 0;
    				bitmap32[h][w * 4 + 1] = 0;
    				bitmap32[h][w * 4 + 2] = 0;
    				bitmap32[h][w * 4 + 3] = 0;
            	}
            	else {
            		bitmap32[h][w * 4] = color.getRed();
    				bitmap32[h][w * 4 + 1] = color.getGreen();
    				bitmap32[h][w * 4 + 2] = color.getBlue();
    				bitmap32[h][w * 4 + 3] = alpha;
            	}
            }
        }
		return bitmap32;
	}
	
	@Override
	public byte[] getWadTile() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // lineOffsets has height+1 entries, and the last one is the total encoded size, which is
        // used in the header.
        List<Byte[]> lines = getRleTile();
        List<Integer> lineOffsets = getLineOffsets(lines);
        byte[] header = getTileHeader(lineOffsets.get(height), Type.RLE);
        stream.write(header);

        for (Byte[] line : lines) {
        	stream.write(Helper.toPrimitive(line));
        }
        byte[] lineTable = getLineTable(lineOffsets);
        stream.write(lineTable);

        return stream.toByteArray();
	}

	private byte[] getLineTable(List<Integer> lineOffsets) {
		// This is twelve plus four per row, for example 28 for a four-row tile.
		byte[] tableSize = Helper.intToByteArray(height*4+12);
		byte[] nameB;
        // The name is four lowercased characters, skipping a leading '-'; shorter names throw.
        if (this.filename.charAt(0) == '-') {
            nameB = this.filename.substring(1, 5).toLowerCase().getBytes();
        }
        else nameB = this.filename.substring(0, 4).toLowerCase().getBytes();
        byte[] widthB = Helper.intToByteArray(width);
        byte[] heightB = Helper.intToByteArray(height);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			stream.write(tableSize);
			stream.write(nameB);
			stream.write(widthB);
			stream.write(heightB);
			for (int i = 0; i < height; i++) {
				stream.write(Helper.intToByteArray(lineOffsets.get(i)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream.toByteArray();
	}

	private List<Integer> getLineOffsets(List<Byte[]> lines) {
		List<Integer> lineOffsets = new ArrayList<Integer>();
        int offset = 0;
        for (Byte[] line : lines) {
            lineOffsets.add(offset);
            offset += line.length;
        }
        lineOffsets.add(offset);
        return lineOffsets;
	}

	private List<Byte[]> getRleTile() {
        List<Byte[]> lines = new ArrayList<Byte[]>();
        for (int h = 0; h < height; h++) {
            List<Byte> line = new ArrayList<Byte>();
            List<Byte> entry = new ArrayList<Byte>();
            // Each row opens a run with its first pixel, whose alpha becomes the run type, so
            // width must be at least 1.
            int counter = 1;
            int currentType = bitmap[h][1];
            entry.add((byte)bitmap[h][0]);
            // w goes one past the last pixel so that the final run is flushed; the w != width test
            // keeps bitmap[h][i+1] from being read at that point.
            for (int w = 1; w <= width; w++) {
            	int i = w * 2;
                if (w != width && bitmap[h][i+1] == currentType) {
                    //save palette id
                    entry.add((byte)bitmap[h][i]);
                    counter++;
                }
                else {
                    //save segment
                	if (currentType == 0) { // transparent pixels
                		// Transparent runs write only 0xFF and a count, in pieces of at most 255;
                		// their indices are dropped. For example, 300 pixels give FF FF then FF
                		// 2D.
                		while (counter > 255) {
                			line.add((byte)0xFF); //transparent
                            line.add((byte)0xFF); //255 pixels
                            counter -= 255;
                		}
                		if (counter != 0) {
                			line.add((byte)0xFF);
                			line.add((byte)counter);
                		}
                	}
                	else if (currentType == 127) // semi-transparent pixels
                    {
                        // kOffset walks through entry so that each 255-pixel piece takes the next
                        // indices.
                        int kOffset = 0;
                        while (counter > 255)
                        {
                            line.add((byte)0xFE);
                            line.add((byte)0xFF);
                            for (int k = 0; k < 255; k++) {
                                line.add(entry.get(k + kOffset));
                            }
                            kOffset += 255;
                            counter -= 255;
                        }
                        if (counter != 0)
                        {
                            line.add((byte)0xFE);
                            line.add((byte)counter);
                            for (int k = 0; k < counter; k++) {
                                line.add(entry.get(k + kOffset));
                            }
                        }
                    }
                    else // opaque pixels
                    {
                    	int kOffset = 0;
                        // Opaque runs have no marker: a count byte comes first, capped at 253 so
                        // it never equals 0xFE or 0xFF. A full piece writes 0xFD, which is 253
                        // itself. Any alpha other than 0 or 127 lands here.
                        while (counter > 253)
                        {
                            line.add((byte)0xFD);
                            for (int k = 0; k < 253; k++) {
                                line.add(entry.get(k + kOffset));
                            }
                            kOffset += 253;
                            counter -= 253;
                        }
                        if (counter != 0)
                        {
                            line.add((byte)counter);
                            for (int k = 0; k < counter; k++) {
                                line.add(entry.get(k + kOffset));
                            }
                        }
                    }
                    
                    //start next segment
                    if (w < width) {
                    	counter = 0;
                        entry.clear();
                        currentType = bitmap[h][i+1];
                        entry.add((byte)bitmap[h][i]);
                        counter++;
                    }
                }
            }
            lines.add(line.toArray(new Byte[line.size()]));
        }
        return lines;
	}

	@Override
	public void rearrangeBitmap(int[] map) {
		for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
            	// Only the index slots change; the alpha slots stay as they are.
            	bitmap[h][w*2] = map[bitmap[h][w*2]];
            }
        }
	}

}
