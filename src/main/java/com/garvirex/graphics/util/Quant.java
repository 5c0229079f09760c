package com.garvirex.graphics.util;

public interface Quant
{
	void addPixels(int[] pixels, int offset, int count);

	int[] buildColorTable();

	int getIndexForColor(int rgb);
}
