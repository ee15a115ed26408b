/*
 * Loads configuration text either from a classpath resource bundled with the program or from a
 * file path. A missing file path gives null so callers can fall back to the built-in text.
 */
package com.zoho.dbanalyzer.config.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads the built-in conf files from the jar and their overrides from the file system.
 */
public class InputReader {

	/**
	 * The text of the built-in file of that name.
	 */
	public String getDefaultInputContent(String fileName) throws IOException {
		// The leading slash makes the name absolute on the classpath instead of relative to this
		// class's package.
		try (InputStream stream = getClass().getResourceAsStream("/" + fileName)) {
			if (stream == null) {
				throw new IOException("Built-in file not found: " + fileName);
			}
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The text of the file at that path, or null when there is no such file.
	 */
	public static String getOverriddenInputContent(String filePath) throws IOException {
		Path path = Paths.get(filePath);
		// A missing path or a directory gives null rather than an error; Files.readString decodes
		// the file as UTF-8.
		return Files.isRegularFile(path) ? Files.readString(path) : null;
	}
}
