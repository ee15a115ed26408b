/*
 * Keeps one open writer per output path and appends Gson-serialized diffs to it as a JSON array.
 * All methods are synchronized, so worker threads can share one instance.
 */
package com.zoho.dbanalyzer.io;

import com.google.gson.Gson;
import com.zoho.dbanalyzer.model.diff.Diff;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Writes diffs as the elements of one JSON array per file. A file is opened, and its array
 * started, on the first write to its path; close ends every array.
 */
public class JsonDiffWriter {

	private final Gson gson = new Gson();
	/**
	 * Insertion-ordered, so close finishes the files in the order they were opened.
	 */
	private final Map<String, Writer> writers = new LinkedHashMap<>();
	/**
	 * Paths that already hold an element, which decides whether a separating comma is needed.
	 */
	private final Set<String> pathsWithElements = new HashSet<>();

	/**
	 * Adds the diff to the array of that file; a null diff only opens the file.
	 */
	public synchronized void write(String path, Diff diff) throws IOException {
		Writer writer = writers.get(path);
		if (writer == null) {
			writer = new BufferedWriter(new FileWriter(path, StandardCharsets.UTF_8));
			writer.write("[");
			writers.put(path, writer);
		}
		if (diff != null) {
			// add returns true only for a path's first element, which gets no comma, giving [ {a},
			// {b} ] on separate lines.
			writer.write(pathsWithElements.add(path) ? "\n" : ",\n");
			gson.toJson(diff, writer);
		}
	}

	public synchronized void close() throws IOException {
		for (Writer writer : writers.values()) {
			writer.write("\n]\n");
			writer.close();
		}
		// Cleared so that a later write to the same path reopens it; FileWriter truncates the file
		// on opening.
		writers.clear();
		pathsWithElements.clear();
	}
}
