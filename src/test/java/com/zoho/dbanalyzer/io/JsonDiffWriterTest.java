/*
 * Tests of the diff writers' files after their pending diffs are flushed. The default JSON writer
 * leaves one array file per kind of diff. The table JSON writer zips one array per table. Both
 * table writers keep their per-table folder when the zip cannot be created. Each test builds a
 * default configuration before creating a writer.
 */
package com.zoho.dbanalyzer.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zoho.dbanalyzer.TestSupport;
import com.zoho.dbanalyzer.model.SchemaDiffType;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;
import com.zoho.dbanalyzer.schema.DiffGenerator;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class JsonDiffWriterTest {

	private static void writeSchemaDiffs(DiffWriter writer) {
		// One diff is filed under orders and two under customers, which gives the per-table counts
		// checked below.
		DiffGenerator.addDiff(new SchemaDiff("orders", SchemaDiffType.MISSING_TABLE, "orders", ""), writer, "orders", "");
		DiffGenerator.addDiff(new SchemaDiff("id", SchemaDiffType.COLUMN_NULLABLE, true, false), writer, "customers", "");
		DiffGenerator.addDiff(new SchemaDiff("name", SchemaDiffType.COLUMN_MAX_SIZE, 50, 60), writer, "customers", "");
	}

	@Test
	public void defaultWriterLeavesOneArrayPerKind() throws Exception {
		TestSupport.config("");
		Path dir = Files.createTempDirectory("diff");
		// The second and third arguments give the file names, here schema.json and data.json in
		// the directory.
		DiffWriter writer = new DefaultJsonDiffWriterImpl(new FileOutputProperties(dir.toString(), "schema", "data"));
		writeSchemaDiffs(writer);
		writer.addPendingSchemaDiffsToFile();
		// No data diffs were added, yet the data file is still written and holds an empty array.
		writer.addPendingDataDiffsToFile();
		assertEquals(3, JsonParser.parseString(Files.readString(dir.resolve("schema.json"))).getAsJsonArray().size());
		assertEquals(0, JsonParser.parseString(Files.readString(dir.resolve("data.json"))).getAsJsonArray().size());
	}

	@Test
	public void tableWriterLeavesOneArrayPerTableInTheZip() throws Exception {
		TestSupport.config("");
		Path dir = Files.createTempDirectory("diff");
		DiffWriter writer = new TableJsonDiffWriterImpl(new FileOutputProperties(dir.toString(), null, null));
		writeSchemaDiffs(writer);
		writer.addPendingSchemaDiffsToFile();
		Map<String, Integer> sizes = new TreeMap<>();
		// After the flush the directory is expected to hold only the zip, so the first listed
		// entry is opened.
		try (Stream<Path> files = Files.list(dir); ZipInputStream zip = new ZipInputStream(Files.newInputStream(files.findFirst().get()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Each entry is named table.schema. The parser reads the current entry up to its
				// end before the next entry is read.
				sizes.put(entry.getName(), JsonParser.parseReader(new InputStreamReader(zip, StandardCharsets.UTF_8)).getAsJsonArray().size());
			}
		}
		// The TreeMap sorts the names, so the string comparison does not depend on the order of
		// entries in the zip.
		assertEquals("{customers.schema=2, orders.schema=1}", sizes.toString());
	}

	@Test
	public void tableWritersKeepTheirFolderWhenTheZipCannotBeWritten() throws Exception {
		TestSupport.config("");
		// The same check runs for the JSON and the text table writer.
		for (Function<FileOutputProperties, DiffWriter> tableWriter : List.<Function<FileOutputProperties, DiffWriter>>of(TableJsonDiffWriterImpl::new, TableTextDiffWriterImpl::new)) {
			Path dir = Files.createTempDirectory("diff");
			DiffWriter writer = tableWriter.apply(new FileOutputProperties(dir.toString(), null, null));
			Path folder;
			// Construction has already created the per-table folder, the only entry in the new
			// directory.
			try (Stream<Path> files = Files.list(dir)) {
				folder = files.findFirst().get();
			}
			// A directory at the zip's path makes writing the zip file fail.
			Files.createDirectory(Path.of(folder + ".zip"));
			writeSchemaDiffs(writer);
			writer.addPendingSchemaDiffsToFile();
			writer.addPendingDataDiffsToFile();
			// Both flushes return without an exception, and the folder still holds the table's
			// file.
			assertTrue(Files.exists(folder.resolve("orders.schema")));
		}
	}
}
