/*
 * Drives Main.processArguments end to end in a temporary folder, swapping standard input and
 * output for buffers so each test can type an answer and read the messages. The reset after each
 * test puts both streams back. Test images are written as PNGs. A folder argument packs them into
 * a WAD beside it, a WAD argument unpacks it into a .files folder, and PNG arguments become BMP
 * and mask pairs. Colours are compared per channel within a tolerance, and alpha by the three
 * levels the WAD keeps.
 */
package com.garvirex.graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.bmp.BMPDecoder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job through Main.processArguments, as the console runs it.
 */
public class MainTest
{
	/**
	 * JUnit gives each test a fresh empty folder, so one test's WADs never meet another's.
	 */
	@TempDir
	File dir;

	/**
	 * Saved at construction so restore can undo the swaps even when an assertion fails mid-test.
	 */
	private final PrintStream console = System.out;
	private final InputStream keyboard = System.in;

	@AfterEach
	void restore()
	{
		System.setOut(console);
		System.setIn(keyboard);
	}

	/** Runs the program with these arguments and the given answer typed, and returns what it printed. */
	private String run(String answer, String... args)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		// The answer feeds any yes/no prompt; an empty answer is enough when no prompt comes.
		System.setIn(new ByteArrayInputStream(answer.getBytes()));
		Main.processArguments(args);
		// Restored here too, so later assertion messages print to the real console.
		System.setOut(console);
		return output.toString();
	}

	/** ARGB pixels, row-major; an image without alpha is written as an RGB PNG. */
	private File png(File folder, String name, int width, boolean alpha, int... pixels) throws IOException
	{
		// Height is pixels.length / width, so the pixel count must be a multiple of width; 6
		// pixels at width 3 make a 3x2 image.
		BufferedImage image = new BufferedImage(width, pixels.length / width,
				alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, pixels.length / width, pixels, 0, width);
		File file = new File(folder, name);
		folder.mkdirs();
		ImageIO.write(image, "png", file);
		return file;
	}

	private static int[] pixels(BufferedImage image)
	{
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** Alpha as the WAD keeps it, and each colour channel within tolerance where the pixel is not transparent. */
	private static void assertSameColors(int[] expected, BufferedImage actual, int tolerance)
	{
		int[] got = pixels(actual);
		assertEquals(expected.length, got.length);
		for (int i = 0; i < got.length; i++)
		{
			// The top byte is alpha; the unsigned shift keeps it in 0..255.
			int alpha = expected[i] >>> 24;
			// Three levels: 0x54 (84) becomes 0, both 0x55 (85) and 0xAA (170) become 127, and
			// 0xAB (171) becomes 255.
			int level = alpha < 85 ? 0 : alpha > 170 ? 255 : 127;
			assertEquals(level, got[i] >>> 24, "alpha of pixel " + i);
			// Colour is skipped at level 0, since a fully transparent pixel's colour is not kept;
			// shifts 0, 8 and 16 cover blue, green and red.
			for (int shift = 0; level != 0 && shift < 24; shift += 8)
			{
				int difference = ((expected[i] >> shift) & 0xFF) - ((got[i] >> shift) & 0xFF);
				assertTrue(Math.abs(difference) <= tolerance, "pixel " + i + " is " + Integer.toHexString(got[i])
						+ ", not " + Integer.toHexString(expected[i]));
			}
		}
	}

	private static int intAt(byte[] wad, int offset)
	{
		// Little-endian, matching Helper.intToByteArray.
		return ByteBuffer.wrap(wad).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	/**
	 * Opaque pairs of red, blue and green.
	 */
	private static final int[] FLAG = { 0xFFFF0000, 0xFFFF0000, 0xFF0000FF, 0xFF0000FF, 0xFF00FF00, 0xFF00FF00 };
	// transparent, just below / at / at / just above the 85 and 170 steps, opaque
	private static final int[] SPRITE = { 0x00FFFFFF, 0x54C80000, 0x5500C800, 0xAA0000C8, 0xABC8C800, 0xFF123456 };

	@Test
	void extractsEveryTileIntoTheFilesFolderBesideTheWad() throws IOException
	{
		File source = new File(dir, "in");
		png(source, "FLAG.png", 3, false, FLAG);
		png(source, "SPRITE.png", 3, true, SPRITE);
		// Packing the folder first makes IN.WAD beside it, named from the folder in capitals.
		run("", source.getPath());

		String printed = run("", new File(dir, "IN.WAD").getPath());

		assertTrue(printed.contains("Extracting IN.WAD [1/1]...done!"), printed);
		File files = new File(dir, "IN.WAD.files");
		assertEquals(Arrays.asList("FLAG.png", "SPRITE.png"), Arrays.stream(files.list()).sorted().toList());
		assertSameColors(FLAG, ImageIO.read(new File(files, "FLAG.png")), 8);
		assertSameColors(SPRITE, ImageIO.read(new File(files, "SPRITE.png")), 8);

		printed = run("", new File(dir, "MISSING.WAD").getPath());
		assertTrue(printed.contains("File not found: MISSING.WAD"), printed);
		// A missing WAD only prints a message and leaves no output folder behind.
		assertFalse(new File(dir, "MISSING.WAD.files").exists());
	}

	@Test
	void createsWadWithOwnTablesAndTheBundledRuinaTiles() throws IOException
	{
		File source = new File(dir, "tiles");
		// large enough that the compressor's palette image is smaller, so its palette is used;
		// the small FLAG and SPRITE of the extraction test take the octree quantizer instead
		int[] many = new int[24 * 20];
		for (int i = 0; i < many.length; i++)
			many[i] = 0xFF000000 | (i % 24) * 10 << 16 | (i / 24) * 12 << 8 | (i * 7) % 256;
		png(source, "MANY.png", 24, false, many);
		png(source, "-RUINA00A.png", 2, false, FLAG);
		png(source, "-RUINA00B.png", 2, false, FLAG);

		run("", source.getPath());

		byte[] wad = Files.readAllBytes(new File(dir, "TILES.WAD").toPath());
		// the table of MANY and the shared -RUINA.PAL, then MANY and the bundled -RUINA00 once for both
		assertEquals(2, intAt(wad, 400));
		assertEquals(2, intAt(wad, 404 + 2 * 525));
		run("", new File(dir, "TILES.WAD").getPath());
		File files = new File(dir, "TILES.WAD.files");
		// The two -RUINA00 tiles come back as a single image.
		assertEquals(Arrays.asList("-RUINA00.png", "MANY.png"), Arrays.stream(files.list()).sorted().toList());
		// 480 colours share one 256-colour table, so each lands near, not on, its source
		assertSameColors(many, ImageIO.read(new File(files, "MANY.png")), 24);
		// Expects 64 fully transparent pixels, so only alpha is checked and the bundled image's
		// colours are ignored.
		assertSameColors(new int[64], ImageIO.read(new File(files, "-RUINA00.png")), 0);
	}

	@Test
	void replacesAnExistingWadOnlyAfterYes() throws IOException
	{
		// The folder pack.wad.files yields the WAD name PACK.WAD.
		File source = new File(dir, "pack.wad.files");
		png(source, "FLAG.png", 3, false, FLAG);
		File wad = new File(dir, "PACK.WAD");
		Files.write(wad.toPath(), new byte[] { 1, 2, 3 });

		// Answering N leaves the existing three bytes untouched.
		assertTrue(run("N\n", source.getPath()).contains("Do you want to overwrite it?"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(wad.toPath()));

		run("Y\n", source.getPath());
		// After Y the file is rewritten and holds 1 at offset 400, matching its single image.
		assertEquals(1, intAt(Files.readAllBytes(wad.toPath()), 400));
	}

	@Test
	void refusesEmptyFoldersAndFiles() throws IOException
	{
		File empty = new File(dir, "empty");
		empty.mkdir();
		assertTrue(run("", empty.getPath()).contains("Error creating WAD: No PNG files found!"));
		// A refused folder leaves no WAD behind.
		assertFalse(new File(dir, "EMPTY.WAD").exists());

		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), new byte[] { 1 });
		// A plain file given alone is refused with the folder message.
		assertTrue(run("", notes.getPath()).contains("Error creating WAD: Not a folder!"));
	}

	@Test
	void convertsPngsToBmpAndMask() throws IOException
	{
		File flag = png(dir, "flag.png", 3, false, FLAG);
		File sprite = png(dir, "sprite.PNG", 3, true, SPRITE);

		// The missing file between two good ones is reported, and the remaining file is still
		// converted.
		String printed = run("", flag.getPath(), new File(dir, "missing.png").getPath(), sprite.getPath());

		assertTrue(printed.contains("File not found: " + new File(dir, "missing.png").getPath()), printed);
		// Colours must match exactly here, unlike in the WAD round trip.
		assertArrayEquals(rgb(FLAG), rgb(pixels(BMPDecoder.read(new File(dir, "flag.bmp")))));
		int[] opaque = new int[6];
		// An image without alpha gives an all-white mask.
		Arrays.fill(opaque, 0xFFFFFF);
		assertArrayEquals(opaque, rgb(pixels(BMPDecoder.read(new File(dir, "flag.mask.bmp")))));
		assertArrayEquals(rgb(SPRITE), rgb(pixels(BMPDecoder.read(new File(dir, "sprite.bmp")))));
		// Mask greys follow the same three alpha levels: black, 0x7F grey and white.
		assertArrayEquals(new int[] { 0, 0, 0x7F7F7F, 0x7F7F7F, 0xFFFFFF, 0xFFFFFF },
				rgb(pixels(BMPDecoder.read(new File(dir, "sprite.mask.bmp")))));
	}

	/** Colour channels only: the BMP's fourth byte is not alpha. */
	private static int[] rgb(int[] pixels)
	{
		return Arrays.stream(pixels).map(p -> p & 0xFFFFFF).toArray();
	}
}
