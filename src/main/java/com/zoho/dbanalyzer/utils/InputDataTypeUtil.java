/*
 * Maps the datatypes names under data to java.sql.Types constants by reflection, giving the type
 * codes that a data comparison includes or excludes. input.getData() must not be null, which
 * InputValidatorUtil checks.
 */
package com.zoho.dbanalyzer.utils;

import com.zoho.dbanalyzer.model.input.Datatypes;
import com.zoho.dbanalyzer.model.input.Input;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the java.sql.Types names of data.datatypes into their values.
 */
public class InputDataTypeUtil {

	public static List<Integer> dataTypesToInclude(Input input) {
		Datatypes datatypes = input.getData().getDatatypes();
		// A missing datatypes section or list yields an empty list, never null.
		return toTypes(datatypes != null ? datatypes.getInclude() : null, "data.datatypes.include");
	}

	public static List<Integer> dataTypesToExclude(Input input) {
		Datatypes datatypes = input.getData().getDatatypes();
		return toTypes(datatypes != null ? datatypes.getExclude() : null, "data.datatypes.exclude");
	}

	private static List<Integer> toTypes(List<String> names, String setting) {
		List<Integer> types = new ArrayList<>();
		if (names != null) {
			for (String name : names) {
				try {
					// Names are upper-cased first, so integer and INTEGER both give Types.INTEGER;
					// a name such as foo that is no field of Types throws, naming the setting it
					// came from.
					types.add(Types.class.getField(name.toUpperCase(Locale.ENGLISH)).getInt(null));
				} catch (NoSuchFieldException | IllegalAccessException e) {
					throw new IllegalArgumentException("Unknown datatype '" + name + "' in " + setting);
				}
			}
		}
		return types;
	}
}
