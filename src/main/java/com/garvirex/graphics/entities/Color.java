/*
 * Wraps java.awt.Color so entity code builds opaque colours from three channels.
 */
package com.garvirex.graphics.entities;

/**
 * An opaque color with 0..255 channels.
 */
public class Color extends java.awt.Color {

	public Color(int r, int g, int b) {
		super(r, g, b);
	}

}
