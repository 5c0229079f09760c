/*
 * Builds a small JavaFX window whose three buttons each open a file or folder chooser and pass the
 * chosen absolute paths to Main.processArguments. While that call runs, standard output is
 * redirected into a buffer. Afterwards the buffer is appended to a read-only log, so the console
 * messages appear in the window.
 */
package com.garvirex.graphics.gui;

import com.garvirex.graphics.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Hands the chosen files to Main.processArguments, as the console does, and shows what it prints.
 */
public class MainWindow extends Application
{
	private TextArea log = new TextArea();

	@Override
	public void start(Stage stage)
	{
		FileChooser wadChooser = new FileChooser();
		wadChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("WAD files", "*.WAD", "*.wad"));
		FileChooser pngChooser = new FileChooser();
		pngChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG files", "*.PNG", "*.png"));
		DirectoryChooser folderChooser = new DirectoryChooser();

		Button extract = new Button("Extract WAD");
		// Several WADs may be chosen at once, and each path becomes one argument.
		extract.setOnAction(e -> run(wadChooser.showOpenMultipleDialog(stage)));

		Button create = new Button("Create WAD");
		create.setOnAction(e ->
		{
			File folder = folderChooser.showDialog(stage);
			// Only one folder can be picked, so the list holds it alone; cancelling passes null,
			// which run ignores.
			run(folder == null ? null : List.of(folder));
		});

		Button convert = new Button("PNG to BMP");
		convert.setOnAction(e -> run(pngChooser.showOpenMultipleDialog(stage)));

		log.setEditable(false);
		VBox root = new VBox(8, new HBox(8, extract, create, convert), log);
		root.setPadding(new Insets(8));
		// Lets the log take the window's spare height when it is resized.
		VBox.setVgrow(log, Priority.ALWAYS);

		stage.setTitle("WAD Graphics Tool");
		stage.setScene(new Scene(root, 520, 320));
		stage.show();
	}

	private void run(List<File> files)
	{
		// a cancelled dialog gives null
		if (files == null)
			return;

		String[] args = files.stream().map(File::getAbsolutePath).toArray(String[]::new);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush makes each println reach the buffer straight away.
		System.setOut(new PrintStream(output, true));
		try
		{
			Main.processArguments(args);
		}
		finally
		{
			// Restoring in finally keeps System.out on the console even when processing throws,
			// and whatever was printed before the failure still reaches the log.
			System.setOut(console);
			log.appendText(output.toString());
		}
	}
}
