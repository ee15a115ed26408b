/*
 * Tests of how DBAnalyzerConfig is built from the conf file in a base directory. They cover how
 * the file's settings lie over the built-in defaults, error messages for a bad setting or a
 * missing properties key, and the datatype-equivalence and max-length lookups. They also cover how
 * table include and exclude input becomes the schema and data table sets, and how rule groups
 * resolve per table. Most tests need only a settings string, passed through TestSupport.config.
 */
package com.zoho.dbanalyzer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.dbanalyzer.TestSupport;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.input.Schema;
import com.zoho.dbanalyzer.model.input.TableRule;
import com.zoho.dbanalyzer.utils.RuleGroupUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void overrideIsLaidOverTheBuiltInDefaults() throws Exception {
		// Both dotted keys and nested blocks are used, so the test covers both forms of the
		// settings file.
		DBAnalyzerConfig config = TestSupport.config("common.worker-pool-size = 3\ndata { float-precision = 2 }");
		// The worker pool size is read through a static getter, not from the config instance built
		// here.
		assertEquals(3, DBAnalyzerConfig.getWorkerPoolSize());
		assertEquals(Integer.valueOf(2), config.getInputConf().getData().getFloatPrecision());
		// Settings that are not given keep their defaults: a timestamp tolerance of 0 and PII
		// masking on.
		assertEquals(Integer.valueOf(0), config.getInputConf().getData().getTimestampDiffInSeconds());
		assertTrue(config.getInputConf().getData().maskPII());
	}

	@Test
	public void invalidPatternFailsNamingTheSetting() {
		// "tmp_(" has an unclosed group, so it is not a valid regular expression. Building must
		// fail with IllegalArgumentException.
		Exception e = assertThrows(IllegalArgumentException.class, () -> TestSupport.config("schema.table.exclude-pattern = [\"tmp_(\"]"));
		// Passing the message as the assertion text shows the actual message when the check fails.
		assertTrue(e.getMessage(), e.getMessage().contains("schema.table.exclude-pattern"));
	}

	@Test
	public void propertiesFileWithoutAKeyFailsNamingIt() throws Exception {
		Path baseDir = TestSupport.baseDir("");
		// The properties file has url, username and maxsize but no password line, so the error
		// must name 'password' in single quotes.
		Path properties = Files.writeString(baseDir.resolve("src.properties"), "url=" + TestSupport.MARIADB_URL + "\nusername=dbanalyzer\nmaxsize=4\n");
		Exception e = assertThrows(IllegalArgumentException.class,
				() -> new DBAnalyzerConfig.ConfigBuilder().setSourceDB("mysql").setSourceDBParamsPath(properties.toString()).setBaseDir(baseDir.toString()).build());
		assertTrue(e.getMessage(), e.getMessage().contains("'password'"));
	}

	@Test
	public void datatypeEquivalenceAndMaxLengthLookups() throws Exception {
		Schema schema = TestSupport.config("").getInputConf().getSchema();
		// The equivalence holds in both directions, with the type names given in upper case.
		assertTrue(schema.getDatatypeComparison().isSourceHaveEquivalentDestDatatype(DBType.MYSQL, "INT", DBType.POSTGRES, "INT4"));
		assertTrue(schema.getDatatypeComparison().isSourceHaveEquivalentDestDatatype(DBType.POSTGRES, "INT4", DBType.MYSQL, "INT"));
		assertFalse(schema.getDatatypeComparison().isSourceHaveEquivalentDestDatatype(DBType.MYSQL, "INT", DBType.POSTGRES, "VARCHAR"));
		assertTrue(schema.getMaxlengthComparable().isMaxLengthComparable(DBType.POSTGRES, "varchar"));
		// The max-length lookup is given lower-case type names.
		assertFalse(schema.getMaxlengthComparable().isMaxLengthComparable(DBType.POSTGRES, "int4"));
		// A null type name gives false, not an exception.
		assertFalse(schema.getMaxlengthComparable().isMaxLengthComparable(DBType.MYSQL, null));
	}

	@Test
	public void commonTableInputServesBothComparisons() throws Exception {
		DBAnalyzerConfig config = TestSupport.config("common.table { exclude = [audit], exclude-pattern = [\"tmp_.*\"] }");
		// With the common input, one exclude and one pattern serve both sets. "audit" removes
		// "AUDIT", so exclusion ignores case, and the pattern removes tmp_x, leaving customers and
		// orders in sorted order in each set.
		Set<String>[] tables = new BasePrePopulate() { }.processInput(null, Set.of("orders", "AUDIT", "tmp_x", "customers"), config.getInputConf());
		assertEquals("[customers, orders]", tables[0].toString());
		assertEquals("[customers, orders]", tables[1].toString());
	}

	@Test
	public void separateTableInputPerComparison() throws Exception {
		// With common-table-input off, each comparison has its own lists. The schema list excludes
		// orders, and the data pattern CUST.* removes customers despite the case difference.
		Path baseDir = TestSupport.baseDir("common-table-input = false\nschema.table.exclude = [orders]\ndata.table.exclude-pattern = [\"CUST.*\"]");
		DBAnalyzerConfig config = new DBAnalyzerConfig.ConfigBuilder().setDestDB("postgres")
				.setDestDBParamsPath(TestSupport.properties(baseDir, "dest.properties", TestSupport.POSTGRES_URL, "dbanalyzer")).setBaseDir(baseDir.toString()).build();
		Set<String>[] tables = new BasePrePopulate() { }.processInput(null, Set.of("orders", "AUDIT", "tmp_x", "customers"), config.getInputConf());
		// Index 0 holds the schema tables and index 1 the data tables.
		assertEquals("[AUDIT, customers, tmp_x]", tables[0].toString());
		assertEquals("[AUDIT, orders, tmp_x]", tables[1].toString());
	}

	@Test
	public void ruleGroupsApplyPerTable() throws Exception {
		// The first group applies primarykey and index to tables matching ord.*. The second
		// applies foreignkey to every table but orders.
		DBAnalyzerConfig config = TestSupport.config("schema.rule-group = [{ rules = [primarykey, index], \"include\" = [\"ord.*\"] }, { rules = [foreignkey], exclude = [orders] }]");
		Map<String, List<TableRule>> rules = RuleGroupUtil.getRuleInclusionExclusionForTable(config.getInputConf().getSchema().getRuleGroup(), Set.of("orders", "customers"));
		// The map is looked up as both "ORDERS" and "orders", so its keys ignore case.
		assertTrue(RuleGroupUtil.checkIfRuleToApply(rules.get("ORDERS"), "index"));
		assertFalse(RuleGroupUtil.checkIfRuleToApply(rules.get("orders"), "foreignkey"));
		assertTrue(RuleGroupUtil.checkIfRuleToApply(rules.get("customers"), "foreignkey"));
		// customers does not match ord.*, so it gets foreignkey only.
		assertFalse(RuleGroupUtil.checkIfRuleToApply(rules.get("customers"), "primarykey"));
	}
}
