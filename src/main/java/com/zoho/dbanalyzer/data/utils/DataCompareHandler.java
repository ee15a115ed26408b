package com.zoho.dbanalyzer.data.utils;

import com.zoho.database.model.Column;
import com.zoho.database.model.Table;
import com.zoho.dbanalyzer.config.DBComparatorObject;
import com.zoho.dbanalyzer.model.DataDiffType;
import com.zoho.dbanalyzer.model.diff.DataDiff;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.utils.RuleGroupUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares two result sets of one table as a merge on primary key. Both must be ordered by the
 * source table's key columns, ascending as compareData compares them, and must be scrollable
 * because cursors are stepped back with previous().
 */
public class DataCompareHandler {

   private static final Logger LOGGER = Logger.getLogger(DataCompareHandler.class.getName());
   private final DBComparatorObject comparatorObj;
   private final ResultSet srcRecords;
   private final ResultSet destRecords;
   private final List<TableRule> rulesToApply;

   public DataCompareHandler(DBComparatorObject comparatorObj, ResultSet srcRecords, ResultSet destRecords, List<TableRule> rulesToApply) {
       this.comparatorObj = comparatorObj;
       this.srcRecords = srcRecords;
       this.destRecords = destRecords;
       this.rulesToApply = rulesToApply;
   }

   /**
    * A private method to compare Date or Time data types.
    *
    * @param table             Source table name
    * @param srcPrimaryKey     Source table primary key and value
    * @param column            Column name
    * @param simpleDateFormat  Simple date format
    */

    private void compareDateOrTimeTypes(String table, StringBuilder srcPrimaryKey, String column, SimpleDateFormat simpleDateFormat) {
       try {
           // Only when both sides are non-null are they compared as dates; any null goes to the
           // null check.
           if (srcRecords.getString(column) != null && destRecords.getString(column) != null) {
               // SimpleDateFormat parses from the start and ignores trailing text. With
               // "yyyy-MM-dd" the value "2021-03-04 10:00:00" parses as midnight, so a DATE
               // compare ignores any time part.
               Date sourceDate = simpleDateFormat.parse(srcRecords.getString(column));
               Date destinationDate = simpleDateFormat.parse(destRecords.getString(column));
               // The millisecond gap is truncated to whole seconds before it is compared with the
               // configured threshold, so a 1999 ms gap becomes 1.
               if (!sourceDate.equals(destinationDate) && Math.abs(TimeUnit.MILLISECONDS.toSeconds(sourceDate.getTime() - destinationDate.getTime())) > comparatorObj.getConfigObj().getInputConf().getData().getTimestampDiffInSeconds()) {
                   DataDiff dataDiff = new DataDiff(table, srcPrimaryKey, DataDiffType.VALUE_NOT_EQUAL, column, srcRecords.getString(column), destRecords.getString(column));
                   comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
               }
           } else {
               compareIfOneOfValuesIsNull(table, srcPrimaryKey, column);
           }
       } catch (Exception e) {
           compareOtherDatatype(table, srcPrimaryKey, column);
           LOGGER.log(Level.SEVERE, "Exception occurred parsing datatype of row " + srcPrimaryKey + "and column " + column, e);
       }
   }

   /**
    *
    * A private method to compare Decimal data type.
    *
    * @param table             Source table name
    * @param srcPrimaryKey     Source table primary key and value
    * @param column            Column name
    */
    @SuppressWarnings({"OptionalUsedAsFieldOrParameterType", "Duplicates"})
    private void compareDecimalDatatype(String table, StringBuilder srcPrimaryKey, String column) {
       try {
           if (srcRecords.getObject(column) != null && destRecords.getObject(column) != null) {
               // Both values are rounded to the configured number of decimals before comparing;
               // with 2, the values 3.14159 and 3.14 both format as "3.14" and match. The trailing
               // newline is part of the compared text and of the values written to the diff.
               String form = "%." + comparatorObj.getConfigObj().getInputConf().getData().getFloatPrecision() + "f\n";
               // Going through the string form lets any numeric type become a BigDecimal. A
               // non-numeric string throws and falls back to the plain comparison.
               String srcRecord = String.format(form, new BigDecimal(srcRecords.getObject(column).toString()));
               String destRecord = String.format(form, new BigDecimal(destRecords.getObject(column).toString()));
               if (!srcRecord.equals(destRecord)) {
                   DataDiff dataDiff = new DataDiff(table, srcPrimaryKey, DataDiffType.VALUE_NOT_EQUAL, column, srcRecord, destRecord);
                   comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
               }
           } else {
               compareIfOneOfValuesIsNull(table, srcPrimaryKey, column);
           }
       } catch (IllegalFormatConversionException exception){
           compareOtherDatatype(table, srcPrimaryKey, column);
           LOGGER.log(Level.SEVERE, "IllegalFormatConversionException occurred parsing datatype of row {0} and column {1}", new Object[]{srcPrimaryKey, column});
       } catch (Exception e) {
           compareOtherDatatype(table, srcPrimaryKey, column);
           LOGGER.log(Level.SEVERE, "SQLException occurred parsing datatype of row " + srcPrimaryKey + " and column " + column, e);
       }
   }

    /**
     *
     * A private method to compare other data types except Date, time and decimal.
     *
     * @param table             Source table name
     * @param srcPrimaryKey     Source table primary key and value
     * @param column            Column name
     */
   @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
   private void compareOtherDatatype(String table, StringBuilder srcPrimaryKey, String column) {
       try {
           if (srcRecords.getObject(column) != null && destRecords.getObject(column) != null) {
               Object record = srcRecords.getObject(column);
               // A byte[] is decoded as UTF-8 so binary values compare by content; its toString
               // would reflect only the array instance.
               String srcRecord = (record instanceof byte[]) ? new String((byte[]) record, StandardCharsets.UTF_8) : record.toString();
               record = destRecords.getObject(column);
               String destRecord = (record instanceof byte[]) ? new String((byte[]) record, StandardCharsets.UTF_8) : record.toString();
               // When this rule applies, both sides are lowercased so differences in letter case
               // are not reported. Lowercasing happens before trimming.
               if(checkIfRuleToApply(table, "case-sensitive")) {
                   srcRecord = srcRecord.toLowerCase();
                   destRecord = destRecord.toLowerCase();
               }

               if(checkIfRuleToApply(table, "ignore-leading-trailing-spaces")) {
                   srcRecord = srcRecord.trim();
                   destRecord = destRecord.trim();
               }

               if (!srcRecord.equals(destRecord)) {
                   // The diff records the raw values, not the lowercased or trimmed ones.
                   DataDiff dataDiff = new DataDiff(table, srcPrimaryKey, DataDiffType.VALUE_NOT_EQUAL, column, srcRecords.getObject(column).toString(), destRecords.getObject(column).toString());
                   comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
               }
           } else {
               compareIfOneOfValuesIsNull(table, srcPrimaryKey, column);
           }
       } catch (Exception e) {
           LOGGER.log(Level.SEVERE, "Exception occurred parsing datatype of row " + srcPrimaryKey + "and column " + column, e);
       }
   }

    /**
     *
     * A private method to compare null values.
     *
     * @param table             Source table name
     * @param primaryKeyValue   Primary key value
     * @param column            Column name
     */
   private void compareIfOneOfValuesIsNull(String table, StringBuilder primaryKeyValue, String column) throws SQLException{
       String srcRecord = srcRecords.getString(column);
       String destRecord = destRecords.getString(column);
       // Only exactly one null counts; two nulls are treated as equal.
       if ((srcRecord == null) ^ (destRecord == null)) {
           // Under the null-to-empty-mapping rule, null against "", blanks or the text "null"
           // after trimming is not reported. So null against "  " is suppressed, but null against
           // "x" is still reported.
           if (!(checkIfRuleToApply(table, "null-to-empty-mapping") && checkIfRecordIsEmptyOrNull(srcRecord, destRecord))) {
               DataDiff dataDiff = new DataDiff(table, primaryKeyValue, DataDiffType.VALUE_NOT_EQUAL, column, srcRecord, destRecord);
               comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
           }
       }
   }

   private boolean checkIfRecordIsEmptyOrNull(String srcRecord, String destRecord) {
       // Called only when exactly one value is null, so this checks whichever one is present.
       if (srcRecord != null) {
           return srcRecord.trim().equals("") || srcRecord.trim().equals("null");
       } else return destRecord != null && (destRecord.trim().equals("") || destRecord.trim().equals("null"));
   }

   /**
    * Checks if a string contains numeric.
    *
    * @param strNum String value.
    * @return      true if the string can be parsed as a number
    */
   @SuppressWarnings("Duplicates")
   private static boolean isNumeric(String strNum) {
       // Decides whether key values compare as numbers. BigDecimal also accepts forms such as
       // "1e3", but not "NaN" or surrounding whitespace.
       if (strNum == null) {
           return false;
       }
       try {
           new BigDecimal(strNum);
       } catch (NumberFormatException nfe) {
           return false;
       }
       return true;
   }

   /**
    * A method to compare db data.
    *
    * @param tableName            Table name
    * @param columnNames          Column names
    * @throws SQLException        If compares and load records
    */
   public void compareData(String tableName, Collection<String> columnNames) throws SQLException {
       List<String> srcPrimaryKeys = DatabaseUtil.getPrimaryKeys(tableName, comparatorObj.getSourceDatabase());
       Table srcTable = comparatorObj.getSourceDatabase().table(tableName).orElse(null);
       // isBeforeFirst is false for an empty result set. If either side has no rows the merge is
       // skipped, and the loops below report every row of the other side as missing.
       if (srcRecords.isBeforeFirst() && destRecords.isBeforeFirst()) {
           // The destination is checked for its last row before either cursor moves, and the
           // source is advanced before the destination.
           while (!destRecords.isLast() && srcRecords.next() && destRecords.next()) {
               StringBuilder srcPrimaryKeyValue = getPrimaryKey(srcPrimaryKeys, srcRecords);
               StringBuilder destPrimaryKeyValue = getPrimaryKey(srcPrimaryKeys, destRecords);
               int compare = 0;
               // Key columns are compared in order, and the first difference decides. Numeric keys
               // compare as exact numbers, so 9 sorts before 10 (as strings "10" sorts before "9")
               // and 1.0 matches 1.
               for (String columnLabel : srcPrimaryKeys) {
                   String sourceValue = srcRecords.getString(columnLabel);
                   String destValue = destRecords.getString(columnLabel);
                   if (isNumeric(sourceValue) && isNumeric(destValue)) {
                       compare = new BigDecimal(sourceValue).compareTo(new BigDecimal(destValue));
                   } else {
                       compare = sourceValue.compareTo(destValue);
                   }
                   if (compare != 0) {
                       break;
                   }
               }
               // Rows match when every key column compares equal.
               if (compare == 0) {
                   List<Integer> dataTypesToExcludeForCompare = comparatorObj.getConfigObj().getDataTypesToExcludeForDataCompare();
                   for (String column : columnNames) {
                       // Column types come from the source table, and a column absent there makes
                       // Optional.get throw.
                       int srcColumnType = srcTable.column(column).get().sqlType();
                       // Only the exclude list is consulted here.
                       if(dataTypesToExcludeForCompare != null && dataTypesToExcludeForCompare.contains(srcColumnType)) continue;
                       compareBasedOnDataTypes(tableName, srcPrimaryKeyValue, column, srcColumnType);
                   }
               } else {
                   if (compare < 0) {
                       // The source key is smaller, so that source row has no match. The
                       // destination is stepped back so its current row is compared again with the
                       // next source row.
                       destRecords.previous();
                       DataDiff dataDiff = new DataDiff(tableName, srcPrimaryKeyValue, DataDiffType.VALUE_NOT_PRESENT_IN_DESTINATION, null, null, null);
                       comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
                   } else if (compare > 0) {
                       // In the mirror case the destination row is missing from the source, and
                       // the source cursor is stepped back.
                       srcRecords.previous();
                       DataDiff dataDiff = new DataDiff(tableName, destPrimaryKeyValue, DataDiffType.VALUE_NOT_PRESENT_IN_SOURCE, null, null, null);
                       comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
                   }
               }
           }

       }

       // Whatever remains on either side after the merge has no counterpart and is reported as
       // missing on the other side.
       while (srcRecords.next()) {
           StringBuilder srcPrimaryKey = getPrimaryKey(srcPrimaryKeys, srcRecords);
           DataDiff dataDiff = new DataDiff(tableName, srcPrimaryKey, DataDiffType.VALUE_NOT_PRESENT_IN_DESTINATION, null, null, null);
           comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
       }

       while (destRecords.next()) {
           StringBuilder destPrimaryKey = getPrimaryKey(srcPrimaryKeys, destRecords);
           DataDiff dataDiff = new DataDiff(tableName, destPrimaryKey, DataDiffType.VALUE_NOT_PRESENT_IN_SOURCE, null, null, null);
           comparatorObj.getDbFileWriter().writeDiffToFile(dataDiff);
       }
   }

    /**
     * A helper method for constructing primary key value
     *
     * @param primaryKeys  Primary keys of source table
     * @param records       Records to read the primary key values from
     * @return              primary key
     * @throws SQLException if retrieve primary keys from records
     */

   private StringBuilder getPrimaryKey(List<String> primaryKeys, ResultSet records) throws SQLException {
       // Key values are joined with "_", so keys id and region with values 7 and "eu" give "7_eu",
       // and a null value appears as "null". Source key names are used for destination rows too.
       StringBuilder primaryKeyValue = new StringBuilder();
       for (int i = 0; i < primaryKeys.size(); i++) {
           primaryKeyValue.append(records.getString(primaryKeys.get(i)));
           if (i != primaryKeys.size() - 1) {
               primaryKeyValue.append("_");
           }
       }
       return primaryKeyValue;
   }

    /**
     * A helper method to compare a column value based on its data type
     *
     * @param table              Source table name
     * @param srcPrimaryKey      Primary key value
     * @param column             Column name
     * @param srcColumnType      Source column type
     */
   private void compareBasedOnDataTypes(String table, StringBuilder srcPrimaryKey, String column, int srcColumnType) {
       // NUMERIC, DECIMAL and FLOAT fall through to the DOUBLE branch, and types not listed use
       // the plain comparison.
       switch (srcColumnType) {
           case Types.DATE: {
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
               compareDateOrTimeTypes(table, srcPrimaryKey, column, simpleDateFormat);
           }
           break;
           case Types.TIME:
           case Types.TIME_WITH_TIMEZONE: {
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
               compareDateOrTimeTypes(table, srcPrimaryKey, column, simpleDateFormat);
           }
           break;
           case Types.TIMESTAMP:
           case Types.TIMESTAMP_WITH_TIMEZONE: {
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
               compareDateOrTimeTypes(table, srcPrimaryKey, column, simpleDateFormat);
           }
           break;
           case Types.NUMERIC:
           case Types.DECIMAL:
           case Types.FLOAT:
               //double
           case Types.DOUBLE: {
               compareDecimalDatatype(table, srcPrimaryKey, column);
           }
           break;
           default: {
               compareOtherDatatype(table, srcPrimaryKey, column);
           }
           break;
       }
   }

    private boolean checkIfRuleToApply(String table, String rule) {
        return RuleGroupUtil.checkIfRuleToApply(rulesToApply,rule);
    }
}
