/*
 * Contract for diff sinks: writeDiffToFile takes diffs one at a time, and the two addPending
 * methods write whatever is still buffered. Default methods give implementations a timestamp for
 * file names, file deletion whose result is ignored, and PII masking of values.
 */
package com.zoho.dbanalyzer.io;

import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.diff.Diff;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public interface DiffWriter {
    void writeDiffToFile(Diff diff);

    void addPendingSchemaDiffsToFile();

    void addPendingDataDiffsToFile();
    
    default String getCurrentDateAsString() {
        // The pattern gives eight digits, a hyphen and six digits at second resolution, so two
        // writers created in the same second get the same names.
        DateTimeFormatter timeStampPattern = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
		return timeStampPattern.format(LocalDateTime.now());
	}

    default void deleteFileIfExists(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Masks only VALUE_NOT_EQUAL diffs, and only when masking is on and a handler exists; in every
     * other case, or when the handler throws, the value comes back unchanged.
     */
    default Object handlePiiData(DataDiff diff, Object value, PIIHandler pii, boolean maskPIIData) {
		if(!maskPIIData || pii == null || diff == null) {
		    return value;
        }
        DataDiffType type = diff.getDiffType();
		if(type == DataDiffType.VALUE_NOT_EQUAL) {
		    try {
                return pii.maskData(diff.getTable(), diff.getColumn().toString(), value);
            }catch (Exception e) {
		        return value;
            }
        }
		return value;
	}

}
