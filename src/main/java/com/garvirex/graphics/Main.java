package com.garvirex.graphics;

import com.garvirex.graphics.gui.MainWindow;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import javafx.application.Application;

/**
 * With no arguments the GUI starts and may overwrite existing WADs; with arguments the console
 * path runs, where overwriting needs a confirmation.
 */
public class Main
{
	private static final Scanner scanner = new Scanner(System.in);
	/**
	 * Stays false in console mode, so WadWriter asks before replacing an existing WAD; main sets
	 * it true only before launching the GUI.
	 */
	private static boolean allowOverwriting = false;

	private static void extractWad(String[] args)
	{
		String currentFile = "";

		if (args.length == 0)
		{
			System.out.print("Please enter the filename of the WAD you want to extract.\n\n>");
			// next() stops at whitespace, so a name containing spaces cannot be entered here.
			String line = scanner.next();
			args = new String[] { line };
		}

		System.out.println();

		for (int i = 0; i < args.length; i++)
		{
			// Get file name from the current command line argument
			String filename = args[i];

			File file = new File(filename);
			currentFile = file.getName();

			// get absolute path and create output directory
			String absolutePath = file.getAbsolutePath();
			String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
			// For "/data/X.WAD" this gives "/data/X.WAD.files/"; WadWriter.init strips
			// ".WAD.FILES" from such a folder name to rebuild the WAD name.
			String outputDir = filePath + File.separator + currentFile + ".files" + File.separator;

			// make output directory
			if (file.exists())
				new File(outputDir).mkdir();

			// open wad file; it is closed however reading ends
			try (DataInputStream stream = new DataInputStream(new FileInputStream(file)))
			{
				
				System.out.print("Extracting " + currentFile + " [" + (i + 1) + "/" + args.length + "]...");
				
				// begin wad reading process here
				WadReader wadReader = new WadReader(stream);
				wadReader.readWad(outputDir);
				
				System.out.println("done!");
			} catch (FileNotFoundException e1)
			{
				System.out.println("File not found: " + currentFile);
			} catch (IOException e)
			{
				System.out.println("Could not read from file: " + e.getMessage());
			}
		}
	}
	
	private static void createWad(String[] args, boolean allowOverwriting)
	{
		String currentFolder = "";
		
		if(args.length == 0)
		{
			System.out.print("Please enter the name of directory that contains the PNG files\n\n>");
			currentFolder = scanner.next();
		}
		else
		{
			currentFolder = args[0];
		}
		
		WadWriter wadWriter = new WadWriter();
		try
		{
			wadWriter.init(currentFolder, allowOverwriting);
		} catch (IOException e)
		{
			System.out.println("Error creating WAD: " + e.getMessage());
		}
	}

	private static void pngToBmp(String[] args)
	{
		String currentFile = "";

		// if no arguments were passed - prompt user to provide one 
		if (args.length == 0)
		{
			System.out.print("Please enter the filename of the PNG you want to convert.\n\n>");
			String line = scanner.next();
			args = new String[] { line };
		}

		System.out.println();

		// go through all command line arguments
		for (int i = 0; i < args.length; i++)
		{
			// Get file name from the current command line argument
			String filename = args[i];
			File file = new File(filename);

			if (!file.exists())
			{
				System.out.println("File not found: " + filename);
				continue;
			}
			else
			{
				currentFile = file.getName();
			}

			System.out.print("Converting file " + currentFile + "...");
			// begin actual conversion process
			PngToBmp.convertPng(file);
			System.out.println("done!");
		}

		System.out.println("\nAll done!");
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length == 0)
		{
			allowOverwriting = true;
			Application.launch(MainWindow.class);
		}
		else
		{
			System.out.println();
			processArguments(args);
		}
	}

	public static void processArguments(String[] args)
	{
		// A first argument ending in ".WAD" or ".PNG" (case-insensitive) selects extraction or
		// conversion of every argument; otherwise only args[0] is used, as the folder to pack.
		// Callers must pass at least one argument.
		if (args[0].length() > 4 && args[0].toUpperCase().endsWith(".WAD"))
		{
			// extract resources from WAD file
			extractWad(args);
		}
		else if (args[0].length() > 4 && args[0].toUpperCase().endsWith(".PNG"))
		{
			// convert PNG files to BMP
			pngToBmp(args);
		}
		else
		{
			// making a new WAD file
			createWad(args, allowOverwriting);
		}
	}
}
