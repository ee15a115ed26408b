/*
 * Buffers schema and data differences in memory and writes them, grouped by table, as one
 * ".schema" or ".data" file per table under a fresh timestamped directory, using one
 * JsonDiffWriter for each kind. writeDiffToFile sorts each incoming diff into one of two lists and
 * flushes both lists once their combined size reaches 1000. addPendingSchemaDiffsToFile and
 * addPendingDataDiffsToFile flush what remains, close the matching writer and mark that kind done.
 * Once both kinds are marked done, zipDirectory packs the directory into a sibling ".zip" file and
 * deletes the directory.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.config.DBAnalyzerConfig;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TableJsonDiffWriterImpl implements DiffWriter {

    private static final Logger LOGGER = Logger.getLogger(TableJsonDiffWriterImpl.class.getName());

    /**
     * Diffs not yet written to disk; each list is cleared right after it is flushed, so a diff is
     * handed to a writer once.
     */
    private final List<Diff> dataDifferences = new ArrayList<>();
    private final List<Diff> schemaDifferences = new ArrayList<>();
    private final String diffFileDirPath;
    /**
     * There is a separate writer for each kind, so addPendingSchemaDiffsToFile can close the
     * schema writer while the data writer keeps receiving batches.
     */
    private final JsonDiffWriter dataFileWriter;
    private final JsonDiffWriter schemaFileWriter;
    /**
     * Each flag is set when its kind is finished or when that comparison is disabled; zipDirectory
     * acts only when both are true.
     */
    private boolean schemaWritten;
    private boolean dataWritten;
    /**
     * Keeps the zip from being built more than once when both pending methods reach zipDirectory.
     */
    private boolean zipped = false;
    private boolean maskPIIData;
    private PIIHandler piiHandler;

    /**
     * @param diffFileDirPath location of dir where the generated diff files has
     * to be created
     * @deprecated use {@link TableJsonDiffWriterImpl(FileOutputProperties)}
     */
    @Deprecated
    public TableJsonDiffWriterImpl(String diffFileDirPath) {
        this(new FileOutputProperties(diffFileDirPath, null, null));
    }

    /**
     * @param properties {@link FileOutputProperties}
     */
    public TableJsonDiffWriterImpl(FileOutputProperties properties) {
        // Output goes under a subdirectory named "diff-" plus getCurrentDateAsString(), inside the
        // configured output directory.
        this.diffFileDirPath = properties.getOutputDirectory() + File.separator + "diff-" + getCurrentDateAsString();

        // Any existing directory at this path is removed with its contents and then recreated
        // empty, so files from an earlier run at the same path are not appended to.
        deleteDirectory(new File(this.diffFileDirPath));
        new File(this.diffFileDirPath).mkdirs();
        dataFileWriter = new JsonDiffWriter();
        schemaFileWriter = new JsonDiffWriter();
        // A kind whose comparison is disabled counts as already written, so zipping does not wait
        // for a pending call for a kind that is never compared.
        this.schemaWritten = !DBAnalyzerConfig.isSchemaCompare();
        this.dataWritten = !DBAnalyzerConfig.isDataCompare();
        this.maskPIIData = properties.maskPIIData();
        this.piiHandler = properties.piiHandler();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void writeDiffToFile(Diff difference) {

        // A diff of any other Diff subtype is dropped and does not count toward the flush
        // threshold.
        if (difference instanceof SchemaDiff) {
            schemaDifferences.add(difference);
        } else if (difference instanceof DataDiff) {
            dataDifferences.add(difference);
        }

        // An equality test is enough: each call adds at most one diff and a flush empties both
        // lists, so the sum never passes 1000. For example, 600 schema and 400 data diffs trigger
        // one flush of each list.
        if (schemaDifferences.size() + dataDifferences.size() == 1000) {
            if (schemaDifferences.size() > 0) {
                writeSchemaDiffToFile(schemaDifferences);
                schemaDifferences.clear();
            }

            if (dataDifferences.size() > 0) {
                writeDataDiffToFile(dataDifferences);
                dataDifferences.clear();
            }
        }
    }

    @Override
    public void addPendingSchemaDiffsToFile() {

        if (!schemaDifferences.isEmpty()) {
            writeSchemaDiffToFile(schemaDifferences);
            schemaDifferences.clear();
        }

        // The flag is set after the final flush and before the zip attempt, so if the data side is
        // already done, this call builds the zip.
        schemaWritten = true;
        try {
            // A failed close is only logged; the zip attempt below still runs.
            schemaFileWriter.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while closing writer", e);
        }
        // This does nothing until the data side is also marked written, so whichever pending call
        // comes second builds the zip.
        zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
    }

    @Override
    public void addPendingDataDiffsToFile() {
        if (!dataDifferences.isEmpty()) {
            writeDataDiffToFile(dataDifferences);
            dataDifferences.clear();
        }

        // The flag is set after the final data flush so that the zip below can include these files
        // when the schema side is already done.
        dataWritten = true;
        try {
            dataFileWriter.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while closing writer", e);
        }
        zipDirectory(new File(diffFileDirPath), diffFileDirPath + ".zip");
    }

    private void writeDataDiffToFile(List<Diff> differences) {

        try {
            LOGGER.info("Going to write data diff in the location:: " + diffFileDirPath);
            // Grouping by Diff::getTable gives one output file per table, named after the table
            // with a ".data" suffix.
            Map<String, List<Diff>> group = differences.stream().collect(Collectors.groupingBy(Diff::getTable));
            for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
                String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".data";
                File diffFile = new File(diffFilePath);

                // The file is created only when it is absent; later batches for the same table
                // pass the same path to the writer again.
                if (!diffFile.exists()) {
                    diffFile.createNewFile();
                }

                try {
                    for (Diff diff : entry.getValue()) {
                        DataDiff dataDiff = (DataDiff) diff;
                        // The masked or handled values are stored back on the DataDiff object
                        // itself before it is written, so the object keeps the changed values
                        // afterwards.
                        dataDiff.setSourceValue(handlePiiData(dataDiff, dataDiff.getSourceValue(), piiHandler, maskPIIData));
                        dataDiff.setDestValue(handlePiiData(dataDiff, dataDiff.getDestValue(), piiHandler, maskPIIData));
                        dataFileWriter.write(diffFile.getAbsolutePath(), dataDiff);
                    }
                } catch (Exception e) {
                    // A failure while writing one table's diffs skips that table's remaining diffs
                    // but lets other tables continue; errors in grouping or file creation reach
                    // the outer catch and end the whole batch.
                    LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
        }

    }

    private void writeSchemaDiffToFile(List<Diff> differences) {

        try {
            LOGGER.info("Going to write schema diff in the location:: " + diffFileDirPath);
            Map<String, List<Diff>> group = differences.stream().collect(Collectors.groupingBy(Diff::getTable));
            for (Map.Entry<String, List<Diff>> entry : group.entrySet()) {
                String diffFilePath = diffFileDirPath + File.separator + entry.getKey() + ".schema";
                File diffFile = new File(diffFilePath);

                if (!diffFile.exists()) {
                    diffFile.createNewFile();
                }

                try {
                    for (Diff d : entry.getValue()) {
                        // Schema diffs are passed to the writer unchanged; no PII handling is
                        // applied to them.
                        schemaFileWriter.write(diffFile.getAbsolutePath(), d);
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while writing differences to file", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while writing diff to file", e);
        }
    }

    /**
     * This method creates zip directory of the source directory of the
     * arguments
     *
     * @param dir Source directory which need to be compressed as zip
     * @param zipDirName Zipped dir name
     */
    private synchronized void zipDirectory(File dir, String zipDirName) {
        // Runs at most once, and only after both kinds are marked written. The zip is created at
        // the directory path plus ".zip"; the directory is removed only once the zip is written.
        if (!zipped && schemaWritten && dataWritten) {
            try {
                // Both streams close before deleteDirectory runs, so the directory is deleted only
                // after the archive has been written; any IOException skips the deletion.
                try (FileOutputStream fos = new FileOutputStream(zipDirName); ZipOutputStream zos = new ZipOutputStream(fos)) {
                    List<String> filesListInDir = new ArrayList<>();
                    populateFilesList(dir, filesListInDir);
                    //now zip files one by one

                    for (String filePath : filesListInDir) {
                        //for ZipEntry we need to keep only relative file path, so we used substring on absolute path
                        ZipEntry ze = new ZipEntry(filePath.substring(dir.getAbsolutePath().length() + 1));
                        // Entry names are paths relative to dir: dir /out/diff-A and file
                        // /out/diff-A/orders.data give the entry orders.data.
                        zos.putNextEntry(ze);
                        //read the file and write to ZipOutputStream
                        byte[] buffer = new byte[1024];
                        try (FileInputStream fis = new FileInputStream(filePath)) {
                            int len;
                            // Copies the file in chunks of up to 1024 bytes until read returns -1
                            // at end of file.
                            while ((len = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                        }
                        zos.closeEntry();
                    }
                }
                deleteDirectory(dir);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            // Set even after a failed attempt, so no later call tries to zip again.
            zipped = true;
        }
    }

    /**
     * Collects the absolute paths of regular files depth-first, recursing into every entry that is
     * not a regular file; a null listing adds nothing.
     */
    private void populateFilesList(File dir, List<String> filesListInDir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {

                if (file.isFile()) {

                    filesListInDir.add(file.getAbsolutePath());
                } else {
                    populateFilesList(file, filesListInDir);
                }
            }
        }

    }

    /**
     * Contents are removed depth-first because File.delete removes only empty directories; failed
     * deletes are ignored.
     */
    private static void deleteDirectory(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {

                    if (subFile.isDirectory()) {
                        deleteDirectory(subFile);
                    }
                    subFile.delete();
                }
            }
            file.delete();
        }
    }
}
