package com.garvirex.graphics.util;

/**
 * Octree quantizer to 256 colors, from the jhlabs filters.
 */
public class OctTreeQuantizer extends com.jhlabs.image.OctTreeQuantizer implements Quant
{
}
